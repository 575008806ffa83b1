/*
 * Stand-in for Minecraft 26.x's Screen: a menu with widgets. It is sized and built when shown,
 * rebuilt on request, draws its background (the world dimmed, or the panorama without a world)
 * and then its widgets, passes clicks and drags to the widget under the mouse, and closes on
 * Escape.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A menu. */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen and builds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        dragging = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets as built, in order. */
    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    /** Background, then the screen itself. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractBackground(g, mouseX, mouseY, delta);
        extractRenderState(g, mouseX, mouseY, delta);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (minecraft.level == null) extractPanorama(g, delta);
        else g.fill(0, 0, width, height, 0x80101010);
    }

    protected void extractPanorama(GuiGraphicsExtractor g, float delta) {
        // This stub fills one flat colour where the game draws its rotating title panorama.
        g.fill(0, 0, width, height, 0xFF1B2838);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (AbstractWidget w : List.copyOf(widgets)) w.extractRenderState(g, mouseX, mouseY, delta);
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(e, doubleClick)) {
                dragging = widgets.contains(w) ? w : null;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(e, dx, dy);
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        AbstractWidget w = dragging;
        dragging = null;
        return w != null && w.mouseReleased(e);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling always returns false in this stub, unlike the game's Screen, which passes the
        // scroll to the child widget under the mouse.
        return false;
    }

    public boolean keyPressed(KeyEvent e) {
        // Escape always closes here. The game's Screen closes on Escape only when shouldCloseOnEsc
        // allows it.
        if (e.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }
}
