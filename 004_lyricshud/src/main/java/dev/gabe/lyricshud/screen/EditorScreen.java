/*
 * Shows a live preview of the lyrics HUD behind a column of buttons and sliders that write
 * straight into the shared config object, so every change appears on the next frame. init() builds
 * the controls through place(), which either wraps them into columns leftward from the right edge
 * or, on cramped screens, stacks them in one scrolling column. Scrolling the list, switching pages
 * and some resets call rebuildWidgets(), which clears the widgets and runs init() again. A left
 * press picks the lyrics or panel rectangle the renderer holds, and dragging turns pixel positions
 * into 0..1 screen fractions with edge and centre snapping. Scrolling over either target changes
 * its scale, and the config is saved both in onClose() and in removed().
 */
package dev.gabe.lyricshud.screen;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.media.NowPlaying;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Drag-to-position HUD editor with live sliders. */
public class EditorScreen extends Screen {
    /**
     * Pixel distance within which a dragged edge or centre jumps onto a margin or the screen
     * centre line.
     */
    private static final int SNAP = 6;
    private final Screen parent;
    /**
     * Every control lambda mutates this object in place, so there is no separate apply step; the
     * preview simply reads it again on the next frame.
     */
    private final LyricsHudConfig cfg = LyricsHud.get().config;

    /**
     * The codes match what hit() returns, so a press can store hit()'s result directly.
     */
    private int dragging; // 0 none, 1 panel, 2 lyrics
    /**
     * Offset between the cursor and the dragged anchor at press time, so the block keeps its grip
     * point instead of jumping its anchor onto the cursor.
     */
    private double grabDx, grabDy;
    /**
     * Only snapCX and snapCY are read, by drawPreview(), to decide whether to draw the highlighted
     * centre guides.
     */
    private boolean snapX, snapY, snapCX, snapCY;
    /**
     * Kept in a field so it survives rebuildWidgets(); init() hides every control again after
     * rebuilding.
     */
    private boolean controlsHidden;
    private final List<AbstractWidget> controls = new ArrayList<>();

    /** Set once {@link #drawPreview} has run this frame, so render() doesn't draw it a second time. */
    private boolean bgDrawn;

    // Layout columns (right side)
    private static boolean worldPage;
    /**
     * col and row are the placement cursor that place() advances; colX is the left edge of the
     * rightmost column, and colTop/colBottom bound the vertical band controls may use.
     */
    private int col, row, colX, colTop, colBottom;
    /**
     * One row step is BH + GAP = 18 px, and columns sit BW + 4 = 108 px apart.
     */
    private static final int BW = 104, BH = 16, GAP = 2;
    private boolean compact;   // squeeze into one narrow column with scrolling on small screens
    /**
     * scroll is a pixel offset into the compact list; totalRows is only counted in compact mode
     * and feeds maxScroll().
     */
    private int scroll, totalRows;

    public EditorScreen(Screen parent) { super(Component.literal("Lyrics HUD Editor")); this.parent = parent; }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** Places a widget, wrapping into new columns to the left as needed. */
    private void place(AbstractWidget w) {
        // Compact mode stacks every control in one column shifted up by scroll; for example row 5
        // with scroll 36 lands at colTop + 54. Controls outside the band are still added but made
        // invisible, so they neither draw nor take clicks.
        if (compact) {
            int y = colTop + row * (BH + GAP) - scroll;
            w.setRectangle(BW, BH, colX, y);
            row++;
            totalRows = row;
            controls.add(addRenderableWidget(w));
            if (y < colTop || y + BH > colBottom) w.visible = false;
            return;
        }
        // Wraps when the next button's bottom would pass colBottom. At height 240 the band is
        // 4..214, so rows 0 to 10 fit (4 + 10*18 + 16 = 200) and row 11 starts a new column to the
        // left.
        if (colTop + row * (BH + GAP) + BH > colBottom) { col++; row = 0; }
        w.setRectangle(BW, BH, colX - col * (BW + 4), colTop + row * (BH + GAP));
        row++;
        controls.add(addRenderableWidget(w));
    }

    /**
     * Full list height minus the visible band, never below 0; for example 37 rows give 666 px, and
     * with a 210 px band the list can scroll 456 px.
     */
    private int maxScroll() {
        return Math.max(0, totalRows * (BH + GAP) - (colBottom - colTop));
    }

    /**
     * The label is rebuilt from the getter after the flip, so the button text always shows the
     * value now stored rather than the one it was built with.
     */
    private void toggle(String name, BooleanSupplier get, Consumer<Boolean> set) {
        final Button[] b = new Button[1];
        Supplier<Component> label = () -> Component.literal(name + ": " + (get.getAsBoolean() ? "\u00A7aON" : "\u00A7cOFF"));
        b[0] = Button.builder(label.get(), btn -> { set.accept(!get.getAsBoolean()); btn.setMessage(label.get()); }).build();
        place(b[0]);
    }

    /**
     * Advances to the next constant by ordinal and wraps the last back to the first through the
     * modulo.
     */
    private <E extends Enum<E>> void cycle(String name, Class<E> type, Supplier<E> get, Consumer<E> set,
                                           Function<E, String> lbl) {
        Supplier<Component> label = () -> Component.literal(name + ": " + lbl.apply(get.get()));
        place(Button.builder(label.get(), btn -> {
            E[] vals = type.getEnumConstants();
            set.accept(vals[(get.get().ordinal() + 1) % vals.length]);
            btn.setMessage(label.get());
        }).build());
    }

    /**
     * The slider's 0..1 value maps linearly onto [min, max]. For example Distance 2.5..7.0 with a
     * stored 4.75 starts at (4.75 - 2.5) / 4.5 = 0.5, and each movement writes back through
     * applyValue().
     */
    private void slider(String name, double min, double max,
                        DoubleSupplier get, DoubleConsumer set,
                        Function<Double, String> fmt) {
        double init = (get.getAsDouble() - min) / (max - min);
        // The widget is created with an empty message, so the initializer block calls
        // updateMessage() to show the current value before the slider is touched.
        place(new AbstractSliderButton(0, 0, BW, BH, Component.empty(), init) {
            { updateMessage(); }
            @Override protected void updateMessage() {
                setMessage(Component.literal(name + ": " + fmt.apply(min + value * (max - min))));
            }
            @Override protected void applyValue() { set.accept(min + value * (max - min)); }
        });
    }

    @Override
    protected void init() {
        // rebuildWidgets() runs init() again, so the tracking list must be emptied before it is
        // refilled.
        controls.clear();
        // Columns start 6 px from the right edge, and the bottom 26 px stay free for the two
        // footer lines drawn at height - 22 and height - 12.
        col = 0; row = 0; colX = width - BW - 6; colTop = 4; colBottom = height - 26;
        // Decide between one tall column with scrolling and a wrapping multi-column layout.
        int rowsPerCol = Math.max(1, (colBottom - colTop) / (BH + GAP));
        // These hard-coded counts stand in for the number of controls each branch places, since
        // the layout is chosen before anything is placed.
        int estimatedControls = (worldPage ? 29 : 37); // estimated number of controls on this page
        int cols = (int) Math.ceil(estimatedControls / (double) rowsPerCol);
        // At height 240 the band holds 11 rows, so 37 controls need 4 columns, which is 432 px. At
        // width 854 that exceeds 0.45 * 854 = 384, so compact mode is chosen; at width 1000 the
        // limit is 450 and wrapping columns are used.
        compact = cols > 1 && cols * (BW + 4) > width * 0.45; // wide would crowd the preview
        // Placed first so Done is always the top control of the first column or of the scrolled
        // list.
        place(Button.builder(Component.literal("\u00A7lDone"), b -> onClose()).build());

        // Page switcher: HUD settings <-> World mode (keeps the column from getting crowded)
        place(Button.builder(Component.literal(worldPage ? "\u00A7e\u25C2 HUD settings" : "\u00A7eWorld settings \u25B8"),
                b -> { worldPage = !worldPage; scroll = 0; rebuildWidgets(); }).build());

        // The world page swaps in a different control set; worldPage is static, so the last page
        // shown is kept when the screen is opened again.
        if (worldPage) {
            toggle("World mode", () -> cfg.worldMode, v -> cfg.worldMode = v);
            cycle("Style", LyricsHudConfig.WorldStyle.class, () -> cfg.worldStyle, v -> cfg.worldStyle = v, v -> v.label);
            cycle("Colour", LyricsHudConfig.WorldColor.class, () -> cfg.worldColor, v -> cfg.worldColor = v, v -> v.label);
            cycle("Exit", LyricsHudConfig.ExitAnim.class, () -> cfg.worldExit, v -> cfg.worldExit = v, v -> v.label);
            slider("Size", 0.5, 2.0, () -> cfg.worldScale, v -> cfg.worldScale = (float) v, v -> String.format("%.2fx", v));
            slider("Distance", 2.5, 7.0, () -> cfg.worldDistance, v -> cfg.worldDistance = (float) v, v -> String.format("%.1f m", v));
            slider("Height", 0.0, 2.0, () -> cfg.worldHeight, v -> cfg.worldHeight = (float) v, v -> String.format("%.2f m", v));
            slider("3D depth", 0.0, 0.12, () -> cfg.worldDepth, v -> cfg.worldDepth = (float) v,
                    v -> v < 0.004 ? "flat" : (Math.round(v * 100) + " cm"));
            slider("Glow", 0.0, 1.0, () -> cfg.worldGlow, v -> cfg.worldGlow = (float) v, v -> Math.round(v * 100) + "%");
            slider("World light", 0.0, 1.0, () -> cfg.worldTint, v -> cfg.worldTint = (float) v, v -> Math.round(v * 100) + "%");
            slider("Opacity", 0.3, 1.0, () -> cfg.worldOpacity, v -> cfg.worldOpacity = (float) v, v -> Math.round(v * 100) + "%");
            toggle("On walls", () -> cfg.worldWalls, v -> cfg.worldWalls = v);
            toggle("Face you", () -> cfg.worldFaceYou, v -> cfg.worldFaceYou = v);
            toggle("Grow when far", () -> cfg.worldGrowFar, v -> cfg.worldGrowFar = v);
            toggle("Hide in combat", () -> cfg.worldHideCombat, v -> cfg.worldHideCombat = v);
            toggle("Particles", () -> cfg.worldParticles, v -> cfg.worldParticles = v);
            toggle("Music notes", () -> cfg.worldNotes, v -> cfg.worldNotes = v);
            toggle("Follow when flying", () -> cfg.worldFlyFollow, v -> cfg.worldFlyFollow = v);
            toggle("Karaoke", () -> cfg.karaoke, v -> cfg.karaoke = v);
            toggle("Next line", () -> cfg.showNext, v -> cfg.showNext = v);
            toggle("3D cover", () -> cfg.worldCard, v -> cfg.worldCard = v);
            toggle("Hotbar cover", () -> cfg.hotbarArt, v -> cfg.hotbarArt = v);
            toggle("XP bar = song", () -> cfg.xpSongBar, v -> cfg.xpSongBar = v);
            // The shift is ±250 ms; the footer reports the resulting per-song offset in seconds.
            place(Button.builder(Component.literal("Sync -0.25s"), b -> LyricsHud.get().nudgeOffset(-250)).build());
            place(Button.builder(Component.literal("Sync +0.25s"), b -> LyricsHud.get().nudgeOffset(250)).build());
            place(Button.builder(Component.literal("Reset world settings"), b -> {
                // A fresh config supplies the defaults. Only the world visual settings are copied
                // back and the world toggles are left as they are; the rebuild moves the sliders
                // to the restored values.
                LyricsHudConfig d = new LyricsHudConfig();
                cfg.worldStyle = d.worldStyle; cfg.worldColor = d.worldColor; cfg.worldExit = d.worldExit;
                cfg.worldScale = d.worldScale; cfg.worldDistance = d.worldDistance; cfg.worldHeight = d.worldHeight;
                cfg.worldDepth = d.worldDepth; cfg.worldGlow = d.worldGlow; cfg.worldTint = d.worldTint; cfg.worldOpacity = d.worldOpacity;
                rebuildWidgets();
            }).build());
        } else {
        // A theme preset can change several fields at once, so all widgets are rebuilt to refresh
        // the other labels and slider positions.
        cycle("Theme", LyricsHudConfig.Theme.class, () -> cfg.theme, t -> { cfg.applyThemePreset(t); rebuildWidgets(); }, t -> t.label);
        cycle("Anim", LyricsHudConfig.Anim.class, () -> cfg.animation, a -> cfg.animation = a, a -> a.label);
        // Label is the constant name with its first letter kept and the rest lowercased, for
        // example CENTER becomes Center.
        cycle("Align", LyricsHudConfig.Align.class, () -> cfg.align, a -> cfg.align = a, a -> a.name().charAt(0) + a.name().substring(1).toLowerCase());

        slider("Opacity", 0.0, 1.0, () -> cfg.opacity, v -> cfg.opacity = (float) v, v -> Math.round(v * 100) + "%");
        // Width is stored as a rounded int, so the label shows whole pixels to match.
        slider("Width", 120, 600, () -> cfg.maxWidth, v -> cfg.maxWidth = (int) Math.round(v), v -> String.valueOf(Math.round(v)));
        slider("Font", 1.0, 3.5, () -> cfg.fontScale, v -> cfg.fontScale = (float) v, v -> String.format("%.2fx", v));

        Button minus = Button.builder(Component.literal("Sync -0.25s"), b -> LyricsHud.get().nudgeOffset(-250)).build();
        Button plus = Button.builder(Component.literal("Sync +0.25s"), b -> LyricsHud.get().nudgeOffset(250)).build();
        place(minus); place(plus);

        toggle("Panel", () -> cfg.showPanel, v -> cfg.showPanel = v);
        toggle("Cover art", () -> cfg.showArt, v -> cfg.showArt = v);
        toggle("Title", () -> cfg.showTitle, v -> cfg.showTitle = v);
        toggle("Artist", () -> cfg.showArtist, v -> cfg.showArtist = v);
        toggle("Progress", () -> cfg.showProgress, v -> cfg.showProgress = v);
        toggle("Source tag", () -> cfg.showSource, v -> cfg.showSource = v);
        toggle("Lyrics", () -> cfg.showLyrics, v -> cfg.showLyrics = v);
        toggle("Prev line", () -> cfg.showPrev, v -> cfg.showPrev = v);
        toggle("Next line", () -> cfg.showNext, v -> cfg.showNext = v);
        toggle("Karaoke", () -> cfg.karaoke, v -> cfg.karaoke = v);
        toggle("Art colour", () -> cfg.useAccent, v -> cfg.useAccent = v);
        toggle("World mode", () -> cfg.worldMode, v -> cfg.worldMode = v);
        toggle("Hide in chat", () -> cfg.hideInChat, v -> cfg.hideInChat = v);
        toggle("Hide in menus", () -> cfg.hideInMenus, v -> cfg.hideInMenus = v);
        toggle("Hide paused", () -> cfg.hideWhenPaused, v -> cfg.hideWhenPaused = v);
        // Each pair is a config key and a display label; reads go through providerEnabled() and
        // writes go into the providers map under the same key.
        for (String[] p : new String[][]{{"lrclib", "lrclib"}, {"netease", "NetEase"}, {"kugou", "Kugou"}, {"qqmusic", "QQ Music"}, {"lyricsovh", "lyrics.ovh"}}) {
            toggle(p[1], () -> cfg.providerEnabled(p[0]), v -> cfg.providers.put(p[0], v));
        }
        place(Button.builder(Component.literal("Re-search lyrics"), b -> LyricsHud.get().refreshLyrics()).build());
        // Resets panel position and scale to defaults, reapplies the current theme's preset, and
        // sets lyrics scale back to 1.
        place(Button.builder(Component.literal("Reset layout"), b -> {
            LyricsHudConfig d = new LyricsHudConfig();
            cfg.panelX = d.panelX; cfg.panelY = d.panelY; cfg.panelScale = d.panelScale;
            cfg.applyThemePreset(cfg.theme);
            cfg.lyricsScale = 1.0f;
            rebuildWidgets();
        }).build());
        }

        // Applied after building so hidden controls stay hidden through every rebuild.
        if (controlsHidden) controls.forEach(w -> w.visible = false);
        // Clamps a stale offset once totalRows is known, for example after a resize lets the list
        // fit in less space, and places the controls again at the clamped offset.
        if (scroll > maxScroll()) { scroll = maxScroll(); rebuildWidgets(); }
    }

    private static final int SNAP_COL = 0xFF60D0FF;

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Replace the vanilla background with the editor preview.
        drawPreview(g);
    }

    /** The preview backdrop + panel outlines + snap guides. Drawn inside renderBackground(). */
    private void drawPreview(GuiGraphics g) {
        // Tells render() the preview has already been drawn this frame.
        bgDrawn = true;
        if (worldPage) {
            // Preview is the world itself: only shade the column so settings show where they apply.
            int left = compact ? colX - 4 : colX - col * (BW + 4) - 4;
            g.fill(left, 0, width, height, 0x50000000);
            return;
        }
        g.fill(0, 0, width, height, 0x40000000);
        // Alignment guide lines
        int guide = 0x30FFFFFF;
        g.fill(width / 2, 0, width / 2 + 1, height, guide);
        g.fill(0, height / 2, width, height / 2 + 1, guide);

        // Draws the HUD itself; the rectangles read next hold x, y, width and height, and the
        // outlines are drawn 1 px outside them on every side.
        LyricsHud.get().renderer.render(g, true, true);
        float[] pr = LyricsHud.get().renderer.panelRect;
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        // Highlighted while that block is the one being dragged.
        if (cfg.showPanel) g.renderOutline((int) pr[0] - 1, (int) pr[1] - 1, (int) pr[2] + 2, (int) pr[3] + 2,
                dragging == 1 ? 0xFFFFD060 : 0x80FFFFFF);
        if (cfg.showLyrics) g.renderOutline((int) lr[0] - 1, (int) lr[1] - 1, (int) lr[2] + 2, (int) lr[3] + 2,
                dragging == 2 ? 0xFFFFD060 : 0x80FFFFFF);
        // Snap guides stay while dragging
        if (dragging != 0) {
            // The brighter guides show only when the latest drag step actually snapped to the
            // centre.
            if (snapCX) g.fill(width / 2, 0, width / 2 + 1, height, SNAP_COL);
            if (snapCY) g.fill(0, height / 2, width, height / 2 + 1, SNAP_COL);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // super.render() normally goes through renderBackground(), which draws the preview and
        // sets bgDrawn.
        super.render(g, mouseX, mouseY, delta); // widgets first (real coords); vanilla bg skipped
        if (!bgDrawn) drawPreview(g);           // safety net when not driven through renderBackground
        // Cleared every frame so the fallback check applies to the next frame.
        bgDrawn = false;
        NowPlaying np = LyricsHud.get().nowPlaying();
        String help = worldPage
                ? "World settings preview live in the world \u00b7 H hide controls \u00b7 Esc save"
                : (compact ? "Drag \u00b7 scroll to resize \u00b7 scroll the list for more \u00b7 H hide \u00b7 Esc save"
                           : "Drag panel / lyrics \u00b7 scroll to resize \u00b7 H hide controls \u00b7 Esc save");
        // Scroll position indicator on the right edge
        if (compact && !controlsHidden && maxScroll() > 0) {
            int trackH = colBottom - colTop;
            // The thumb is proportional to the visible share of the list, with a 12 px minimum.
            // With a 210 px track and 456 px of scroll the thumb is 210*210/666 = 66 px, and it
            // moves over the remaining 144 px as scroll goes from 0 to 456.
            int thumbH = Math.max(12, trackH * trackH / (trackH + maxScroll()));
            int thumbY = colTop + (trackH - thumbH) * scroll / Math.max(1, maxScroll());
            g.fill(colX + BW + 1, colTop, colX + BW + 3, colBottom, 0x40FFFFFF);
            g.fill(colX + BW + 1, thumbY, colX + BW + 3, thumbY + thumbH, 0xC0FFFFFF);
        }
        g.drawString(font, help, 4, height - 22, 0xFFFFFFFF, true);
        // The offset is stored in milliseconds and shown in seconds with a forced sign, so 250 is
        // displayed as +0.25 s.
        String off = np == null ? "Nothing playing - showing sample lyrics"
                : "Sync offset for this song: " + String.format("%+.2f s", cfg.offsetFor(LyricsHud.songKey(np)) / 1000f);
        g.drawString(font, off, 4, height - 12, 0xFFBFC8D8, true);
    }

    /**
     * Lyrics are tested before the panel, so a point inside both picks the lyrics. A width of 0 or
     * less means the block has no area and cannot be hit.
     */
    private int hit(double mx, double my) {
        if (worldPage) return 0; // page has no drag targets
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        float[] pr = LyricsHud.get().renderer.panelRect;
        if (cfg.showLyrics && lr[2] > 0 && mx >= lr[0] && mx <= lr[0] + lr[2] && my >= lr[1] && my <= lr[1] + lr[3]) return 2;
        if (cfg.showPanel && pr[2] > 0 && mx >= pr[0] && mx <= pr[0] + pr[2] && my >= pr[1] && my <= pr[1] + pr[3]) return 1;
        return 0;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so pressing a control never starts a drag.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0) return false;
        int h = hit(mx, my);
        if (h == 0) return false;
        dragging = h;
        if (h == 1) {
            float[] pr = LyricsHud.get().renderer.panelRect;
            grabDx = mx - pr[0]; grabDy = my - pr[1];
        } else {
            // For lyrics the grip is measured from the stored anchor fraction times the screen
            // size, not from the rectangle corner, because that anchor is what mouseDragged()
            // writes back.
            grabDx = mx - cfg.lyricsX * width; grabDy = my - cfg.lyricsY * height;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging == 0) return super.mouseDragged(mx, my, button, dx, dy);
        // Flags are cleared on every move, so the guides only reflect the current step.
        snapCY = snapCX = snapY = snapX = false;

        if (dragging == 1) {
            float[] pr = LyricsHud.get().renderer.panelRect;
            double x = mx - grabDx, y = my - grabDy;
            double w = pr[2], h = pr[3];
            // The checks run in order (left margin, right margin, centre), so a later match
            // overrides an earlier one. For example at width 854 with w 200 and x 325 the centre
            // is 425, which is 2 px from 427, so x becomes 327.
            if (Math.abs(x - 4) < SNAP) x = 4;
            if (Math.abs((x + w) - (width - 4)) < SNAP) x = width - 4 - w;
            if (Math.abs((x + w / 2) - width / 2.0) < SNAP) { x = width / 2.0 - w / 2; snapCX = true; }
            if (Math.abs(y - 4) < SNAP) y = 4;
            if (Math.abs((y + h) - (height - 4)) < SNAP) y = height - 4 - h;
            if (Math.abs((y + h / 2) - height / 2.0) < SNAP) { y = height / 2.0 - h / 2; snapCY = true; }
            // Stored as a fraction clamped to 0..1, so 327 / 854 gives about 0.383.
            cfg.panelX = (float) Math.max(0, Math.min(1, x / width));
            cfg.panelY = (float) Math.max(0, Math.min(1, y / height));
        } else {
            float[] lr = LyricsHud.get().renderer.lyricsRect;
            double ax = mx - grabDx, ay = my - grabDy;
            // Converts the anchor into the block's left edge for the current alignment, so
            // snapping can work on real edges whatever the alignment.
            double left = switch (cfg.align) {
                case LEFT -> ax;
                case CENTER -> ax - lr[2] / 2f;
                case RIGHT -> ax - lr[2];
            };
            // Snap the lyric block centre to the screen centre, or its edges to a side margin
            if (Math.abs(left + lr[2] / 2f - width / 2.0) < SNAP) { ax += width / 2.0 - (left + lr[2] / 2f); snapCX = true; }
            else if (Math.abs(left - 4) < SNAP) ax += 4 - left;
            else if (Math.abs((left + lr[2]) - (width - 4)) < SNAP) ax += (width - 4) - (left + lr[2]);
            // Lyrics only snap vertically to the screen centre line; they have no top or bottom
            // margin snap.
            if (Math.abs(ay - height / 2.0) < SNAP) { ay = height / 2.0; snapCY = true; }
            cfg.lyricsX = (float) Math.max(0, Math.min(1, ax / width));
            cfg.lyricsY = (float) Math.max(0, Math.min(1, ay / height));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing ends the drag and hides the centre guides, and the release is consumed so
        // widgets don't see it.
        if (dragging != 0) { dragging = 0; snapCY = snapCX = false; return true; }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the control column: scroll the column so the sliders are reachable on short screens
        if (compact && !controlsHidden && mx >= colX - 2) {
            // One notch moves two rows (36 px); scrolling up lowers the offset. Widget positions
            // are fixed when place() runs, so a changed offset requires a rebuild.
            int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * (BH + GAP) * 2));
            if (next != scroll) { scroll = next; rebuildWidgets(); }
            return true;
        }
        int h = hit(mx, my);
        // Each notch changes scale by 0.05, clamped to 0.5..3; a wheel over neither target goes to
        // the default handling.
        float step = (float) Math.signum(sy) * 0.05f;
        if (h == 1) cfg.panelScale = Math.max(0.5f, Math.min(3f, cfg.panelScale + step));
        else if (h == 2) cfg.lyricsScale = Math.max(0.5f, Math.min(3f, cfg.lyricsScale + step));
        else return super.mouseScrolled(mx, my, sx, sy);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Hiding lets the user reach a panel that sits under the control column.
        if (keyCode == GLFW.GLFW_KEY_H) { // hide controls to reach the panel
            controlsHidden = !controlsHidden;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() { cfg.save(); minecraft.setScreen(parent); }

    /**
     * Saving here as well keeps changes when the screen is left without onClose(), for example
     * when another screen replaces it.
     */
    @Override
    public void removed() { cfg.save(); }
}
