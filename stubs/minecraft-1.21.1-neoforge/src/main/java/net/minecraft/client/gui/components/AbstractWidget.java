/*
 * Stand-in for Minecraft's AbstractWidget: a rectangle on a screen with a label that takes
 * clicks and drags.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A labelled control. Hidden or inactive widgets take no clicks. */
public abstract class AbstractWidget {
    private static final ResourceLocation BUTTON = ResourceLocation.withDefaultNamespace("widget/button");
    public boolean visible = true;
    public boolean active = true;
    private int x, y, width, height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // This always blits the plain widget/button sprite. The game's buttons switch to a
        // disabled or highlighted sprite when inactive or hovered.
        g.blitSprite(BUTTON, x, y, width, height);
        var font = Minecraft.getInstance().font;
        g.drawString(font, message.getString(), x + (width - font.width(message.getString())) / 2,
                y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !isMouseOver(mx, my)) return false;
        // No click sound is played here. The game's widgets play one before calling onClick.
        onClick(mx, my);
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        return button == 0;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return false;
    }

    public void onClick(double mx, double my) {}

    protected void onDrag(double mx, double my, double dx, double dy) {}
}
