/*
 * Stand-in for Minecraft 26.x's AbstractWidget: a rectangle on a screen with a label that takes
 * left clicks and drags while it is visible and active.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A screen control. */
public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** A left click inside it runs {@link #onClick}. */
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (!active || !visible || e.button() != 0 || !isMouseOver(e.x(), e.y())) return false;
        // No click sound plays here, unlike the game.
        onClick(e, doubleClick);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (e.button() != 0) return false;
        onDrag(e, dx, dy);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        // Always false here; in the game a left-button release calls onRelease and returns true.
        return false;
    }

    public void onClick(MouseButtonEvent e, boolean doubleClick) {
    }

    protected void onDrag(MouseButtonEvent e, double dx, double dy) {
    }

    /** Draws a box with the label centred in it. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        var font = net.minecraft.client.Minecraft.getInstance().font;
        // Every widget gets this same grey box and label; the game leaves drawing to each subclass
        // and tracks hover state.
        g.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF3F3F3F);
        String label = message.getString();
        g.text(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }
}
