/*
 * Stand-in for Minecraft 1.21.11's AbstractWidget (intermediary class_339): a rectangle with a
 * message that can be shown, hidden, clicked and dragged.
 */
package net.minecraft;

/** A GUI widget. */
public abstract class class_339 {
    /** Whether it is drawn and takes input. */
    public boolean field_22764 = true;
    /** Stand-in state: the rectangle. */
    public int x, y, width, height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Sets size and position. */
    public void method_55444(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** The label. */
    public class_2561 message() {
        return message;
    }

    /** Whether a visible widget lies under the point. */
    public boolean isMouseOver(double mx, double my) {
        return field_22764 && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A left click on it. */
    protected abstract void onClick(double mx, double my);

    /** A drag that started on it. */
    protected void onDrag(double mx, double my) {
    }

    /** Draws the widget: its sprite and its centred label. */
    void render(class_332 g, class_327 font) {
        g.method_52706(class_10799.field_56883, class_2960.method_60656(sprite()), x, y, width, height);
        String s = message.getString();
        g.method_51433(font, s, x + (width - font.method_1727(s)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }

    /** The GUI sprite drawn behind the label. */
    protected abstract String sprite();
}
