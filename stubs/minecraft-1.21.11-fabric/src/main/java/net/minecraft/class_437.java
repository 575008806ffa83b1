/*
 * Stand-in for Minecraft 1.21.11's Screen (intermediary class_437): a full-window GUI with its
 * widgets. It lays out on init, draws its background and then its widgets, and passes mouse and
 * key input to the widget under the pointer; Escape closes it.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/** A screen. */
public abstract class class_437 {
    protected final class_2561 field_22785;
    /** The game, the font and the size. */
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789, field_22790;

    /** Stand-in state: the widgets, and the one a drag started on. */
    public final List<class_339> widgets = new ArrayList<>();
    private class_339 dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** The title. */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** Opens at a size: lays out the widgets. */
    public final void method_25423(class_310 minecraft, int width, int height) {
        field_22787 = minecraft;
        field_22793 = minecraft.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    /** Adds the widgets. */
    protected void method_25426() {
    }

    /** Lays out again from scratch. */
    protected void method_41843() {
        widgets.clear();
        dragging = null;
        method_25426();
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Each client tick while open. */
    public void method_25393() {
    }

    /** Whether the game pauses under it. */
    public boolean method_25421() {
        return true;
    }

    /** Closes it, back to the game. */
    public void method_25419() {
        field_22787.method_29970(null);
    }

    /** Called when another screen replaces it. */
    public void method_25432() {
    }

    /** Draws the background: the world dimmed, or the menu background without one. */
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        if (field_22787.field_1687 == null) method_57728(g, delta);
        else g.method_25294(0, 0, field_22789, field_22790, 0x80101010);
    }

    /** The menu background. */
    protected void method_57728(class_332 g, float delta) {
        g.method_52706(class_10799.field_56883, class_2960.method_60656("menu_background"), 0, 0, field_22789, field_22790);
    }

    /** Draws the widgets. */
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        for (class_339 w : List.copyOf(widgets)) if (w.field_22764) w.render(g, field_22793);
    }

    /** A click: the visible widget under the pointer takes it. */
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_339 w : List.copyOf(widgets)) {
            if (w.isMouseOver(click.comp_4798(), click.comp_4799())) {
                if (click.method_74245() == 0) {
                    dragging = w;
                    w.onClick(click.comp_4798(), click.comp_4799());
                }
                return true;
            }
        }
        return false;
    }

    /** A drag: the widget the drag started on follows it. */
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (dragging == null || click.method_74245() != 0) return false;
        dragging.onDrag(click.comp_4798(), click.comp_4799());
        return true;
    }

    /** A release ends the drag. */
    public boolean method_25406(class_11909 click) {
        boolean was = dragging != null;
        dragging = null;
        return was;
    }

    /** The wheel; nothing here scrolls. */
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** A key: Escape closes the screen. */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return false;
    }
}
