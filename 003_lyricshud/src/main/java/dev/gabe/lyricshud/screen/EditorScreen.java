/*
 * Runs the in-game editor for the lyrics overlay across three pages chosen by a static page index:
 * HUD layout, world-mode settings and a friends page. method_25426 clears and re-lays the page's
 * controls into right-hand columns through place(), switching to one scrolling column (compact)
 * when the columns would take too much width. The HUD page draws the live overlay as a scaled
 * preview; mouse handlers turn clicks, drags and wheel moves into edits of cfg's positions and
 * scales through the same vx/vy transform, with snapping. The friends page rebuilds its player and
 * queue rows whenever the Friends snapshot version or listen state changes, as checked on every
 * tick. cfg is saved on close and on removal.
 */
package dev.gabe.lyricshud.screen;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.friends.Friends;
import dev.gabe.lyricshud.friends.ListenAlongLogic;
import dev.gabe.lyricshud.friends.ListenService;
import dev.gabe.lyricshud.friends.Protocol;
import dev.gabe.lyricshud.media.NowPlaying;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

/**
 * In-game graphical editor. The HUD is rendered live and directly editable:
 * drag the panel or the lyrics, scroll over them to resize. Everything else
 * (theme, toggles, sliders) lives in the side panel.
 */
public class EditorScreen extends class_437 {

    /**
     * Snap distance in overlay pixels; it also serves as the margin kept between the settings
     * column and the right screen edge.
     */
    private static final int SNAP = 6; // px

    private final class_437 parent;
    private final LyricsHudConfig cfg = LyricsHud.get().config;

    /**
     * Uses the same codes hit() returns, so a successful click stores its result here directly.
     */
    private int dragging;          // 0 none, 1 panel, 2 lyrics
    /**
     * Distance from the grabbed element's anchor to the pointer, in overlay units, kept for the
     * whole drag.
     */
    private double grabDx, grabDy;
    /**
     * Only snapCX and snapCY are read, to draw the highlighted centre guides while dragging.
     */
    private boolean snapX, snapY, snapCX, snapCY;
    /**
     * Toggled by the H key; when set, every control is made invisible after layout and the preview
     * fills the whole screen.
     */
    private boolean controlsHidden;
    /**
     * Every widget added this layout, including friends row buttons, so they can all be hidden
     * together.
     */
    private final List<class_339> controls = new ArrayList<>();

    // 0 = HUD settings, 1 = World settings, 2 = Friends
    private static int page = 0;
    /**
     * Page is static, so reopening the editor returns to the last page viewed.
     */
    private static final int HUD = 0, WORLD = 1, FRIENDS = 2;
    // column placement state, reset per page. The settings list turns
    // scrollable once it wouldn't fit, instead of spilling off the screen.
    private int col, row, colX, colTop, colBottom;
    /**
     * Control width and height plus the vertical gap; columns step left by BW + GAP + 2 = 108 px.
     */
    private static final int BW = 104, BH = 16, GAP = 2;
    // Compact mode: too many controls to fit in columns, so a single column
    // is used and the list scrolls vertically.
    private boolean compact;
    /**
     * Pixel offset of the compact column, kept between 0 and maxScroll().
     */
    private int scroll;
    /**
     * Number of controls placed in compact mode, which maxScroll() uses.
     */
    private int totalRows;

    /**
     * parent is the screen restored when the editor closes.
     */
    public EditorScreen(class_437 parent) {
        super(class_2561.method_43470("Lyrics HUD Editor"));
        this.parent = parent;
    }

    @Override
    public boolean method_25421() { return false; }

    /** Append a control to the current column (opening a new one when full). */
    private void place(class_339 w) {
        // In compact mode every control stacks in one column shifted up by scroll; a control at
        // row 3 with scroll 36 lands at colTop + 54 - 36.
        if (compact) {
            int y = colTop + row * (BH + GAP) - scroll;
            w.method_55444(BW, BH, colX, y);
            row++;
            totalRows = row;
            // The widget is still registered even when scrolled off, so scrolling (which triggers
            // a rebuild) can bring it into view.
            controls.add(method_37063(w));
            // Off-viewport widgets are hidden so they can't be clicked and
            // don't shadow labels; scroll brings them back.
            if (y < colTop || y + BH > colBottom) w.field_22764 = false;
            return;
        }
        // Starts a new column once this control would pass colBottom; with height 240 (colBottom
        // 214) rows 0 to 10 fit and row 11 at 4 + 198 + 16 = 218 wraps.
        if (colTop + row * (BH + GAP) + BH > colBottom) { col++; row = 0; }
        // Column 0 sits at colX and each further column sits 108 px further left, so the panel
        // grows leftwards from the right edge.
        w.method_55444(BW, BH, colX - col * (BW + GAP + 2), colTop + row * (BH + GAP));
        row++;
        controls.add(method_37063(w));
    }

    /**
     * How far the compact list can scroll: rows times 18 px minus the viewport height; 38 rows in
     * a 210 px viewport give 684 - 210 = 474.
     */
    private int maxScroll() {
        return Math.max(0, totalRows * (BH + GAP) - (colBottom - colTop));
    }

    /**
     * Builds an on/off button whose label is recomputed from get after every press, so it always
     * shows the current value.
     */
    private void toggle(String name, BooleanSupplier get, Consumer<Boolean> set) {
        Supplier<class_2561> label = () -> class_2561.method_43470(name + ": " + (get.getAsBoolean() ? "§aON" : "§cOFF"));
        // The one-element array lets the click lambda reach the button it belongs to, which does
        // not exist yet when the lambda is created.
        class_4185[] b = new class_4185[1];
        b[0] = class_4185.method_46430(label.get(), btn -> { set.accept(!get.getAsBoolean()); b[0].method_25355(label.get()); })
                .method_46431();
        place(b[0]);
    }

    /**
     * Cycles an enum setting to the next constant; the modulo wraps the last constant back to the
     * first.
     */
    private <E extends Enum<E>> void cycle(String name, Class<E> type,
                                           Supplier<E> get,
                                           Consumer<E> set,
                                           Function<E, String> lbl) {
        // The label reads get again after set, so a setter that changes more than the enum (such
        // as the theme preset) still shows the right name.
        Supplier<class_2561> label = () -> class_2561.method_43470(name + ": " + lbl.apply(get.get()));
        place(class_4185.method_46430(label.get(), btn -> {
            E[] vals = type.getEnumConstants();
            set.accept(vals[(get.get().ordinal() + 1) % vals.length]);
            btn.method_25355(label.get());
        }).method_46431());
    }

    /**
     * Maps a setting onto a slider fraction linearly; Width 300 in 120..600 gives (300 - 120) /
     * 480 = 0.375.
     */
    private void slider(String name, double min, double max,
                        DoubleSupplier get,
                        DoubleConsumer set,
                        Function<Double, String> fmt) {
        // init is computed once when the slider is built, so a value changed elsewhere shows only
        // after the next rebuild.
        double init = (get.getAsDouble() - min) / (max - min);
        place(new class_357(0, 0, BW, BH, class_2561.method_43473(), init) {
            { method_25346(); }
            @Override protected void method_25346() {
                method_25355(class_2561.method_43470(name + ": " + fmt.apply(min + field_22753 * (max - min))));
            }
            // Writes the value straight into cfg each time the slider moves, converting back with
            // the same min and max.
            @Override protected void method_25344() { set.accept(min + field_22753 * (max - min)); }
        });
    }

    @Override
    protected void method_25426() {
        // Clears the tracked list so a rebuild does not keep references to the previous layout's
        // widgets.
        controls.clear();

        // colX puts column 0 one snap margin from the right edge; colBottom leaves 26 px at the
        // bottom for the two hint lines.
        col = 0; row = 0; colX = field_22789 - BW - SNAP; colTop = 4;
        colBottom = field_22790 - 26;
        int rowsPerCol = Math.max(1, (colBottom - colTop) / (BH + GAP));
        // The control count is a hand estimate per page, used only to decide compact mode before
        // any control is placed.
        int total = page == WORLD ? 30 : page == FRIENDS ? 12 : 38; // estimate; error ok, worst case one overflow col
        int visCols = (int) Math.ceil((double) total / rowsPerCol);
        // Compact mode is chosen when more than one column is needed and those columns would
        // exceed 45 % of the width; at 427x240 the HUD page needs ceil(38 / 11) = 4 columns, 432
        // px, so it goes compact.
        compact = visCols > 1 && visCols * (BW + GAP + 2) > field_22789 * 0.45;

        // Done is placed first, so it always occupies the top slot of the first column.
        place(class_4185.method_46430(class_2561.method_43470("§lDone"), b -> method_25419()).method_46431());
        if (page != HUD) nav("§e◂ HUD settings", HUD);
        if (page != WORLD) nav(page == HUD ? "§eWorld settings ▸" : "§e◂ World settings", WORLD);
        if (page != FRIENDS) nav("§eFriends ▸", FRIENDS);

        if (page == FRIENDS) {
            initFriends();
        } else if (page == WORLD) {
            // World page: each control writes its cfg field directly, so the world preview shows
            // changes live.
            toggle("World mode", () -> cfg.worldMode, v -> cfg.worldMode = v);
            cycle("Style", LyricsHudConfig.WorldStyle.class, () -> cfg.worldStyle, v -> cfg.worldStyle = v, v -> v.label);
            cycle("Colour", LyricsHudConfig.WorldColor.class, () -> cfg.worldColor, v -> cfg.worldColor = v, v -> v.label);
            cycle("Exit", LyricsHudConfig.ExitAnim.class, () -> cfg.worldExit, v -> cfg.worldExit = v, v -> v.label);
            slider("Size", 0.5, 2.0, () -> cfg.worldScale, v -> cfg.worldScale = (float) v, v -> String.format("%.2fx", v));
            slider("Distance", 2.5, 7.0, () -> cfg.worldDistance, v -> cfg.worldDistance = (float) v, v -> String.format("%.1f m", v));
            slider("Height", 0.0, 2.0, () -> cfg.worldHeight, v -> cfg.worldHeight = (float) v, v -> String.format("%.2f m", v));
            // Values under 0.004 are labelled flat instead of a centimetre figure that would round
            // to 0.
            slider("3D depth", 0.0, 0.12, () -> cfg.worldDepth, v -> cfg.worldDepth = (float) v, v -> v < 0.004 ? "flat" : Math.round(v * 100) + " cm");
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
            // Sync nudges, 250 ms per click either way.
            place(class_4185.method_46430(class_2561.method_43470("Sync -0.25s"),
                    b -> LyricsHud.get().nudgeOffset(-250)).method_46431());
            place(class_4185.method_46430(class_2561.method_43470("Sync +0.25s"),
                    b -> LyricsHud.get().nudgeOffset(250)).method_46431());
            // Restores only the style, colour, exit and numeric world fields from a fresh default
            // config; the world toggles are left as they are.
            place(class_4185.method_46430(class_2561.method_43470("Reset world settings"), b -> {
                LyricsHudConfig d = new LyricsHudConfig();
                cfg.worldStyle = d.worldStyle; cfg.worldColor = d.worldColor; cfg.worldExit = d.worldExit;
                cfg.worldScale = d.worldScale; cfg.worldDistance = d.worldDistance;
                cfg.worldHeight = d.worldHeight; cfg.worldDepth = d.worldDepth;
                cfg.worldGlow = d.worldGlow; cfg.worldTint = d.worldTint; cfg.worldOpacity = d.worldOpacity;
                // Rebuild so the sliders, whose positions are fixed at construction, move to the
                // restored values.
                method_41843();
            }).method_46431());
        } else {
        cycle("Theme", LyricsHudConfig.Theme.class, () -> cfg.theme,
                t -> { cfg.applyThemePreset(t); method_41843(); }, t -> t.label);
        cycle("Anim", LyricsHudConfig.Anim.class, () -> cfg.animation, a -> cfg.animation = a, a -> a.label);
        cycle("Align", LyricsHudConfig.Align.class, () -> cfg.align, a -> cfg.align = a,
                a -> a.name().charAt(0) + a.name().substring(1).toLowerCase());

        slider("Opacity", 0.0, 1.0, () -> cfg.opacity, v -> cfg.opacity = (float) v,
                v -> Math.round(v * 100) + "%");
        // Width is stored as an int, so the slider value is rounded before it is written.
        slider("Width", 120, 600, () -> cfg.maxWidth, v -> cfg.maxWidth = (int) Math.round(v),
                v -> String.valueOf(Math.round(v)));
        slider("Font", 1.0, 3.5, () -> cfg.fontScale, v -> cfg.fontScale = (float) v,
                v -> String.format("%.2fx", v));

        class_4185 minus = class_4185.method_46430(
                class_2561.method_43470("Sync -0.25s"), b -> LyricsHud.get().nudgeOffset(-250)).method_46431();
        class_4185 plus = class_4185.method_46430(
                class_2561.method_43470("Sync +0.25s"), b -> LyricsHud.get().nudgeOffset(250)).method_46431();
        place(minus);
        place(plus);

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

        // Lyrics provider toggles.
        for (String[] p : new String[][]{
                {"lrclib", "lrclib"}, {"netease", "NetEase"}, {"kugou", "Kugou"},
                {"qqmusic", "QQ Music"}, {"lyricsovh", "lyrics.ovh"}}) {
            // p is a fresh array per iteration, so every lambda keeps its own key.
            toggle(p[1], () -> cfg.providerEnabled(p[0]), v -> cfg.providers.put(p[0], v));
        }
        place(class_4185.method_46430(class_2561.method_43470("Re-search lyrics"),
                b -> LyricsHud.get().refreshLyrics()).method_46431());

        // Resets panel position and scale to the defaults, reapplies the current theme preset and
        // sets the lyrics scale back to 1.
        place(class_4185.method_46430(class_2561.method_43470("Reset layout"), b -> {
            LyricsHudConfig d = new LyricsHudConfig();
            cfg.panelX = d.panelX; cfg.panelY = d.panelY; cfg.panelScale = d.panelScale;
            cfg.applyThemePreset(cfg.theme);
            cfg.lyricsScale = 1.0f;
            method_41843();
        }).method_46431());
        }

        // Must run after every control is placed, since it hides everything added by this layout
        // pass.
        if (controlsHidden) for (class_339 w : controls) w.field_22764 = false;
        // Clamps scroll once totalRows is known, since a rebuild with fewer rows can shrink the
        // range; a clamped offset places the controls again.
        if (scroll > maxScroll()) { scroll = maxScroll(); method_41843(); } // keep position across rebuilds
    }

    /**
     * Page switch button; both scroll offsets reset so the new page starts at its top.
     */
    private void nav(String label, int target) {
        place(class_4185.method_46430(class_2561.method_43470(label), b -> {
            page = target;
            scroll = 0; listScroll = 0;
            method_41843();
        }).method_46431());
    }

    // --- Friends page: settings column on the right, player list + queue
    // panel on the left. Rows are re-derived whenever the version stamp
    // changes, so the lists follow the service live. ---

    private record Row(int y, Protocol.Player player,
                       Protocol.QueueItem item, String header, int textRight) {}

    /**
     * Rows drawn on the friends page, with screen y and the text's right limit, rebuilt by
     * initFriends.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * listScroll counts rows, not pixels; listRows is the count of all rows, visible or not.
     */
    private int listX, listW, listTop, listBottom, listScroll, listRows;
    /**
     * Snapshot version and listen status the rows were built from; the tick hook compares them
     * with the live values.
     */
    private long builtVersion = -1;
    private Friends.ListenStatus builtListen;

    private static final int ROW_H = 24;

    /**
     * Friends page: settings are placed first so the column count is final before the list width
     * is computed from it.
     */
    private void initFriends() {
        var f = Friends.get();
        toggle("Friends", () -> cfg.friendsEnabled, v -> cfg.friendsEnabled = v);
        toggle("Share music", () -> cfg.shareListening, v -> cfg.shareListening = v);
        toggle("Badges", () -> cfg.showBadges, v -> cfg.showBadges = v);

        // Cycles through every service, AUTO included. In AUTO with no
        // usable service the label prompts the user to pick one.
        Supplier<class_2561> svcLabel = () -> {
            // The effective service is read fresh each time the label is built, so after a click
            // the AUTO label reflects the current state.
            var eff = f.service();
            if (cfg.listenService != ListenService.AUTO)
                return class_2561.method_43470("Service: " + cfg.listenService.shortLabel);
            return class_2561.method_43470(eff == null ? "§e§lService: pick one" : "Auto: " + eff.shortLabel);
        };
        place(class_4185.method_46430(svcLabel.get(), b -> {
            var v = ListenService.values();
            // Cycles over all ListenService constants, AUTO included, wrapping back to the first.
            cfg.listenService = v[(cfg.listenService.ordinal() + 1) % v.length];
            b.method_25355(svcLabel.get());
        }).method_46431());

        place(class_4185.method_46430(class_2561.method_43470("Add my song"), b -> f.addMySong()).method_46431());

        // Jam sharing takes the link from the clipboard.
        if (f.myJam() == null) {
            // Rebuild after sharing so this button swaps between the share and stop variants.
            place(class_4185.method_46430(class_2561.method_43470("§aShare my Jam"),
                    b -> { f.shareJamFromClipboard(field_22787); method_41843(); }).method_46431());
        } else {
            place(class_4185.method_46430(class_2561.method_43470("Stop sharing Jam"),
                    b -> { f.stopJam(); method_41843(); }).method_46431());
        }
        // Stop listening appears only while a listen-along session is not idle.
        if (f.listenStatus().phase() != ListenAlongLogic.Phase.IDLE) {
            place(class_4185.method_46430(class_2561.method_43470("§cStop listening"), b -> f.stopFollowing()).method_46431());
        }

        // List panel: from the left edge up to the settings column.
        var s = f.snapshot();
        var ls = f.listenStatus();
        // Records what the rows are built from, so the tick hook can tell when they are stale.
        builtVersion = s.version();
        builtListen = ls;
        rows.clear();

        // Column geometry, mirroring place(): column 0 hugs the right edge,
        // later columns step left.
        int colLeft = compact ? colX - 4 : colX - col * (BW + GAP + 2) - 4;
        listX = 8;
        // The list width is clamped to 40..420 px and otherwise runs from the left margin to 8 px
        // short of the controls.
        listW = Math.max(40, Math.min(420, colLeft - listX - 8));
        listTop = 30;
        listBottom = field_22790 - 30;

        boolean connected = s.connected();
        List<Row> all = new ArrayList<>();
        // Headers and placeholder lines are rows with a header string and no player or item.
        all.add(new Row(0, null, null, "Players with Lyrics HUD", 0));
        for (var p : s.players()) all.add(new Row(0, p, null, null, 0));
        if (s.players().isEmpty()) all.add(new Row(0, null,
                null, connected ? "§7Nobody else here has Lyrics HUD yet" : "§7–", 0));
        all.add(new Row(0, null, null, "Queue (" + s.queue().size() + ")", 0));
        for (var q : s.queue()) all.add(new Row(0, null, q, null, 0));
        if (s.queue().isEmpty()) all.add(new Row(0, null,
                null, "§7Empty · \"+ Queue\" on a player, or \"Add my song\"", 0));
        listRows = all.size();
        int visible = Math.max(1, (listBottom - listTop) / ROW_H);
        // Keeps the scroll so the last page is full: 15 rows with 7 visible allow a scroll of at
        // most 8.
        listScroll = Math.max(0, Math.min(listScroll, listRows - visible));

        // Row buttons, right to left, highest priority first. Each button's
        // width comes from its text so labels can never overlap the names;
        // when a row is tight the short labels are used, and if even those
        // don't fit the optional buttons drop.
        int bx = listX + listW - 4;
        // Buttons may use only the list width beyond 110 px, so names keep at least that much
        // space.
        int room = listW - 110; // 110px always reserved for text
        // Only the visible window of rows gets widgets and a Row entry, so rows.size() is the
        // visible count.
        for (int i = listScroll; i < all.size() && i - listScroll < visible; i++) {
            var entry = all.get(i);
            int y = listTop + (i - listScroll) * ROW_H;
            // by is the top of the 16 px buttons, placed 4 px below the row top.
            int by = y + 4; // buttons centred on the name row
            List<RowButton> bs = new ArrayList<>();
            if (entry.player() != null) {
                var p = entry.player();
                // A null listen uuid is compared as an empty string, so no player matches while
                // nobody is being followed.
                boolean following = p.uuid().equalsIgnoreCase(ls.uuid() == null ? "" : ls.uuid());
                boolean song = p.sharing() && p.track() != null;
                if (p.hasJam()) bs.add(new RowButton("§aJoin Jam", "§aJam", 0, () -> f.joinJam(p)));
                if (song) bs.add(new RowButton("+ Queue", "+Q", 1, () -> f.queueAdd(p.track())));
                // Stop replaces the listen button for the player being followed; otherwise
                // listening is offered only if the track can be played.
                if (following) bs.add(new RowButton("§cStop", "§cStop", 0, f::stopFollowing));
                else if (song && Friends.canPlay(p.track()))
                    bs.add(new RowButton("Listen with " + p.name(), "Listen", 0, () -> f.listenAlong(p)));
            } else if (entry.item() != null) {
                var q = entry.item();
                // Remove is offered only while connected and only for items you queued.
                if (connected && q.by().uuid().equalsIgnoreCase(s.you().uuid()))
                    bs.add(new RowButton("Remove", "✕", 0, () -> f.queueRemove(q)));
                if (Friends.canPlay(q.track()))
                    bs.add(new RowButton("Play", "▶", 0, () -> f.play(q)));
            }
            // The returned left edge, less 6 px, becomes the name's right limit so text ends
            // before the buttons.
            int x = placeRowButtons(bs, bx, by, room);
            rows.add(new Row(y, entry.player(), entry.item(), entry.header(), x - 6));
        }
    }

    /** One row control; optional buttons drop when the container narrows. */
    private record RowButton(String label, String shortLabel, int optional, Runnable action) {}

    /** Lay out a row's buttons right-to-left; returns the leftmost edge used. */
    private int placeRowButtons(List<RowButton> bs, int right, int y, int room) {
        // tight means the full labels do not fit in room; it switches every button to its short
        // label.
        boolean tight = buttonsWidth(bs, false) > room;
        List<RowButton> use = new ArrayList<>(bs);
        // Only when even the short labels overflow are the optional buttons removed.
        if (tight && buttonsWidth(use, true) > room) {
            // Even the short labels don't fit: keep the priority-0
            // actions, drop the rest.
            use.removeIf(b -> b.optional() > 0);
        }
        int x = right;
        // Buttons are added from the right in list order, so the earliest entry sits at the far
        // right.
        for (RowButton b : use) {
            String text = tight ? b.shortLabel() : b.label();
            int w = buttonWidth(text);
            // Stops at the first button that would cross the list's left edge; those after it are
            // not placed.
            if (x - w < listX) break; // ran out of room for this one
            // Full labels are clipped to the button because buttonWidth caps at 110 px, for
            // example for a long player name.
            x = addRowButton(class_4185.method_46430(class_2561.method_43470(tight ? text : clip(text, w - 8)),
                    btn -> b.action().run()).method_46431(), x, y, w);
        }
        return x;
    }

    /**
     * Sums button widths plus the 2 px gap addRowButton leaves, so the fit test matches the real layout.
     */
    private int buttonsWidth(List<RowButton> bs, boolean tight) {
        int w = 0;
        for (RowButton b : bs) w += buttonWidth(tight ? b.shortLabel() : b.label()) + 2;
        return w;
    }

    private int buttonWidth(String text) {
        // Real pixel width via the font, padded and clamped.
        return Math.max(18, Math.min(110, field_22793.method_1727(text) + 10));
    }

    /**
     * Places the button ending at right and returns the next right edge, 2 px further left.
     */
    private int addRowButton(class_4185 b, int right, int y, int w) {
        b.method_55444(w, BH, right - w, y);
        controls.add(method_37063(b));
        return right - w - 2;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Only the friends page follows live data; other pages rebuild only on user action.
        if (page != FRIENDS) return;
        // Rebuild the widgets when the data or the listen state moved, so
        // the buttons always match the rows.
        var f = Friends.get();
        var ls = f.listenStatus();
        // A null builtListen means no friends layout exists yet, so a rebuild is forced.
        if (builtListen == null || f.snapshot().version() != builtVersion
                || ls.phase() != builtListen.phase()
                || !Objects.equals(ls.uuid(), builtListen.uuid())) {
            method_41843();
        }
    }

    private void drawFriends(class_332 g) {
        var f = Friends.get();
        var s = f.snapshot();
        var ls = f.listenStatus();
        // now from Friends is used for playback positions, while the status line below uses
        // wall-clock time.
        long now = f.now();

        g.method_51433(field_22793, "§lFriends", listX, 8, 0xFFFFFFFF, true);
        // "You": what your own share broadcasts right now.
        var np = LyricsHud.get().nowPlaying();
        String mine = !cfg.shareListening ? "§7You: not sharing (turn on \"Share music\")"
                : np == null ? "§7You: sharing · nothing playing"
                : "§7You: sharing " + clip(np.title() + " – " + np.artist(), listW - 110);
        if (f.myJam() != null) mine += " §a· sharing your Jam";
        int along = s.followersOf(s.you().uuid());
        // Prepends the listener count and drops the original two-character prefix so the new one
        // applies.
        if (along > 0) mine = "§b♪ " + along + " listening along §7· " + mine.substring(2);
        // The own-share line starts 52 px right of the title and is clipped to match.
        g.method_51433(field_22793, clip(mine, listW - 56), listX + 52, 8, 0xFFFFFFFF, true);

        for (Row r : rows) {
            int y = r.y();
            if (r.header() != null) {
                // Headers starting with "§7" are placeholder text and get the dim colour; the
                // others are section titles.
                boolean section = !r.header().startsWith("§7");
                g.method_51433(field_22793, clip(r.header(), listW - 4),
                        listX, y + 8, section ? 0xFFFFD060 : 0xFFAAAAAA, true);
                continue;
            }
            // Name ellipsizes against the buttons' left edge; buttons stand
            // on the name row, subtitle (any) on the line below.
            int textW = r.textRight() - listX - 6;
            if (r.player() != null) {
                // Looks the player up again in the current snapshot by lowercase uuid, so the text
                // stays fresh between rebuilds; the stored player is the fallback.
                var p = s.byUuid().getOrDefault(r.player().uuid().toLowerCase(Locale.ROOT), r.player());
                boolean following = p.uuid().equalsIgnoreCase(ls.uuid() == null ? "" : ls.uuid());
                int fol = s.followersOf(p.uuid());
                String name = (p.live() ? "§b♪ §f" : "§f") + p.name()
                        + (p.hasJam() ? " §a♪ Jam" : "")
                        + (fol > 0 ? " §7(" + fol + " listening)" : "")
                        + (following ? " §a· " + ls.text() : "");
                g.method_51433(field_22793, clip(name, textW + 6), listX, y + 2, 0xFFFFFFFF, true);
                String line;
                if (p.sharing() && p.track() != null) {
                    var t = p.track();
                    String pos = fmt(p.positionAt(now)) + (t.durationMs() > 0 ? " / " + fmt(t.durationMs()) : "");
                    // The position readout is shown only if the subtitle keeps at least 30 px
                    // beside it; otherwise pw stays 0 and the track label takes the full width.
                    int pw = textW > field_22793.method_1727(pos) + 30 ? field_22793.method_1727(pos) : 0;
                    if (pw > 0) g.method_51433(field_22793, pos,
                            listX + 6 + textW - pw, y + 13, 0xFF8A93A6, true);
                    // The track label is clipped to leave room for the readout plus a 12 px gap.
                    line = (p.playing() ? "§7" : "§8❚❚ ") + clip(t.label(), textW - (pw > 0 ? pw + 12 : 4));
                } else {
                    line = p.hasJam() ? "§7hosting a Spotify Jam" : "§8not sharing";
                }
                g.method_51433(field_22793, clip(line, textW), listX + 6, y + 13, 0xFFFFFFFF, true);
            } else if (r.item() != null) {
                var q = r.item();
                g.method_51433(field_22793, clip(q.track().title(), textW), listX, y + 2, 0xFFFFFFFF, true);
                g.method_51433(field_22793, clip("§7" + q.track().artist()
                        + " §8· added by " + q.by().name(), textW), listX + 6, y + 13, 0xFFFFFFFF, true);
            }
        }
        // The arrows show whether rows exist above or below the visible window.
        if (listScroll > 0) g.method_51433(field_22793, "▲", listX + listW - 10, listTop - 12, 0xFFAAAAAA, true);
        if (listScroll + rows.size() < listRows)
            g.method_51433(field_22793, "▼", listX + listW - 10, listBottom + 2, 0xFFAAAAAA, true);

        // The status line is coloured by connection state even when friends are off.
        String status = cfg.friendsEnabled ? s.statusLine(System.currentTimeMillis()) : "Friends are off";
        g.method_51433(field_22793, status, 4, field_22790 - 22, s.connected() ? 0xFF9BFF4A : 0xFFFFD060, true);
        // Bottom line: transient flash wins, else the listen status, else keys.
        String flash = f.flash();
        g.method_51433(field_22793, flash.isEmpty()
                        ? (ls.phase() != ListenAlongLogic.Phase.IDLE
                        ? "Listening with " + ls.name() + " · " + ls.text()
                        : "Esc save · H hide controls")
                        : flash,
                4, field_22790 - 12, 0xFFBFC8D8, true);
    }

    /**
     * Returns s unchanged if it fits; if not even the ellipsis plus 2 px fits, it returns empty;
     * otherwise it trims with method_27523 to the width left after the ellipsis.
     */
    private String clip(String s, int w) {
        if (field_22793.method_1727(s) <= w) return s;
        if (w <= field_22793.method_1727("…") + 2) return "";
        return field_22793.method_27523(s, w - field_22793.method_1727("…")) + "…";
    }

    /**
     * Formats milliseconds as minutes and two-digit seconds: 75000 gives 1:15; negatives give
     * 0:00.
     */
    private static String fmt(long ms) {
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // The preview is the background, so it sits below the widgets.
        drawPreview(g, delta);
    }

    /**
     * Left edge of the leftmost settings column, with a 4 px margin; in compact mode there is only
     * one column.
     */
    private int controlsLeft() {
        return compact ? colX - 4 : colX - col * (BW + GAP + 2) - 4;
    }

    private void layoutPreview() {
        // Off the HUD page, or with controls hidden, the preview uses the identity transform, so
        // vx and vy leave coordinates unchanged.
        if (controlsHidden || page != HUD) { previewScale = 1; previewX = previewY = 0; return; }
        // Shrink the preview to fit left of the controls; drawing and hit
        // tests share this transform so coordinates stay coherent.
        var fit = PreviewFit.fit(
                field_22789, field_22790, controlsLeft() - 4, field_22790 - 28, 4);
        // previewScale scales overlay space down and previewX, previewY offset it; hit tests invert these through vx
        // and vy.
        previewScale = fit.scale();
        previewX = fit.x();
        previewY = fit.y();
    }

    /**
     * Scale from overlay to screen; 1 means no scaling and no clipping.
     */
    private float previewScale = 1;
    private int previewX, previewY;

    // Screen coords -> overlay (virtual) coords.
    private double vx(double mx) { return (mx - previewX) / previewScale; }
    /**
     * Inverse of the preview transform: with previewScale 0.5 and previewY 10, a mouse y of 110 maps to overlay y
     * 200.
     */
    private double vy(double my) { return (my - previewY) / previewScale; }

    /** Preview passes shared by the background pass and render(). */
    private void drawPreview(class_332 g, float delta) {
        // Set so that the render pass, which runs right after, does not draw the preview a second
        // time.
        bgDrawn = true;
        layoutPreview();
        // No world loaded (title screen etc.) => the game draws no level
        // behind us; paint the menu background instead of a void.
        if (field_22787.field_1687 == null) method_57728(g, delta);
        if (page == FRIENDS) {
            // The friends area is filled with panel, not a world preview.
            g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
            g.method_25294(listX - 4, listTop - 4, listX + listW, listBottom, 0xB0101218);
            return;
        }
        if (page == WORLD) {
            // The world is the canvas here: only the settings column gets a
            // backing veil, so the 3D lyrics read as-is.
            g.method_25294(controlsLeft(), 0, field_22789, field_22790, 0x50000000);
            return;
        }
        // HUD page: everything below is drawn in overlay coordinates inside the pushed transform.
        g.method_25294(0, 0, field_22789, field_22790, 0x40000000); // dim the world a little
        // When scaled down, the preview is framed and clipped to the fitted rect.
        int pw = Math.round(field_22789 * previewScale), ph = Math.round(field_22790 * previewScale);
        // Framing and clipping happen only when scaled down; the same previewScale test guards the matching
        // method_44380 call, so the clip calls stay paired.
        if (previewScale < 1f) {
            g.method_25294(previewX, previewY, previewX + pw, previewY + ph, 0x30000000); // frame it
            g.method_73198(previewX - 1, previewY - 1, pw + 2, ph + 2, 0x60FFFFFF);
            g.method_44379(previewX, previewY, previewX + pw, previewY + ph);
        }
        Matrix3x2fStack p = g.method_51448();
        p.pushMatrix();
        p.translate(previewX, previewY);
        p.scale(previewScale, previewScale);

        int guide = 0x30FFFFFF;
        g.method_25294(field_22789 / 2, 0, field_22789 / 2 + 1, field_22790, guide);  // centre guides
        g.method_25294(0, field_22790 / 2, field_22789, field_22790 / 2 + 1, guide);

        // Force-render live coordinates so the preview tracks drags/resizes.
        LyricsHud.get().renderer.render(g, true, true);

        // Frames around the draggable elements, highlighted while dragged.
        var pr = LyricsHud.get().renderer.panelRect;
        var lr = LyricsHud.get().renderer.lyricsRect;
        if (cfg.showPanel) g.method_73198((int) pr[0] - 1, (int) pr[1] - 1, (int) pr[2] + 2, (int) pr[3] + 2,
                dragging == 1 ? 0xFFFFD060 : 0x80FFFFFF);
        if (cfg.showLyrics) g.method_73198((int) lr[0] - 1, (int) lr[1] - 1, (int) lr[2] + 2, (int) lr[3] + 2,
                dragging == 2 ? 0xFFFFD060 : 0x80FFFFFF);

        int snapCol = 0xFF60D0FF;
        // Highlighted centre guides are drawn only during a drag that snapped to a centre.
        if (dragging != 0) {
            if (snapCX) g.method_25294(field_22789 / 2, 0, field_22789 / 2 + 1, field_22790, snapCol);
            if (snapCY) g.method_25294(0, field_22790 / 2, field_22789, field_22790 / 2 + 1, snapCol);
        }
        p.popMatrix();
        if (previewScale < 1f) g.method_44380();
    }

    private boolean bgDrawn;

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Draws the preview only if the background pass did not; the flag is cleared again below
        // for the next frame.
        if (!bgDrawn) drawPreview(g, delta); // else the background pass already drew it
        super.method_25394(g, mouseX, mouseY, delta); // widgets

        bgDrawn = false;
        // The friends page replaces the hints and sync line with its own text.
        if (page == FRIENDS) { drawFriends(g); return; }

        NowPlaying np = LyricsHud.get().nowPlaying();

        // Hints share one row; scrollbar alongside the settings column.
        String help = page == WORLD
                ? "World settings preview live in the world · H hide controls · Esc save"
                : compact ? "Drag · scroll to resize · scroll the list for more · H hide · Esc save"
                : "Drag panel / lyrics · scroll to resize · H hide controls · Esc save";
        // The scrollbar is shown only in compact mode with controls visible and overflow present.
        if (compact && !controlsHidden && maxScroll() > 0) {
            int trackH = colBottom - colTop;
            // Thumb size is proportional to the visible share: a 210 px track with 474 px of
            // scroll gives 44100 / 684 = 64 px.
            int thumbH = Math.max(12, trackH * trackH / (trackH + maxScroll()));
            // Max(1, ...) keeps the division defined, though this branch already requires
            // maxScroll() > 0.
            int thumbY = colTop + (trackH - thumbH) * scroll / Math.max(1, maxScroll());
            g.method_25294(colX + BW + 1, colTop, colX + BW + 3, colBottom, 0x40FFFFFF);
            g.method_25294(colX + BW + 1, thumbY, colX + BW + 3, thumbY + thumbH, 0xC0FFFFFF);
        }
        g.method_51433(field_22793, help, 4, field_22790 - 22, 0xFFFFFFFF, true);
        String off = np == null ? "Nothing playing - showing sample lyrics"
                : "Sync offset for this song: " + String.format("%+.2f s",
                cfg.offsetFor(LyricsHud.songKey(np)) / 1000f);
        g.method_51433(field_22793, off, 4, field_22790 - 12, 0xFFBFC8D8, true);
    }

    /**
     * Takes raw screen coordinates and returns 2 for lyrics, 1 for panel or 0; only the HUD page
     * has draggable elements.
     */
    private int hit(double rmx, double rmy) {
        if (page != HUD) return 0;
        // Outside the (smaller) live preview rect there is nothing to grab.
        if (previewScale < 1f && (rmx < previewX || rmy < previewY || rmx > previewX + field_22789 * previewScale || rmy > previewY + field_22790 * previewScale))
            return 0;
        double mx = vx(rmx), my = vy(rmy);
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        float[] pr = LyricsHud.get().renderer.panelRect;
        // Lyrics are tested before the panel, so where they overlap the lyrics win; a zero-width
        // rect is never hit.
        if (cfg.showLyrics && lr[2] > 0 && mx >= lr[0] && mx <= lr[0] + lr[2] && my >= lr[1] && my <= lr[1] + lr[3]) return 2;
        if (cfg.showPanel && pr[2] > 0 && mx >= pr[0] && mx <= pr[0] + pr[2] && my >= pr[1] && my <= pr[1] + pr[3]) return 1;
        return 0;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Widgets get the click first, so buttons over the preview take precedence over dragging.
        if (super.method_25402(click, doubleClick)) return true;
        // Only button 0 starts a drag.
        if (click.method_74245() != 0) return false;
        int h = hit(click.comp_4798(), click.comp_4799());
        if (h == 0) return false;
        dragging = h;
        // Grab offset in overlay units, so the element doesn't jump to center.
        double mx = vx(click.comp_4798()), my = vy(click.comp_4799());
        // The panel is grabbed relative to its drawn top-left; the lyrics are grabbed relative to
        // their stored anchor lyricsX, lyricsY times the screen size.
        if (h == 1) {
            float[] pr = LyricsHud.get().renderer.panelRect;
            grabDx = mx - pr[0];
            grabDy = my - pr[1];
        } else {
            grabDx = mx - cfg.lyricsX * field_22789;
            grabDy = my - cfg.lyricsY * field_22790;
        }
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (dragging == 0) return super.method_25403(click, dx, dy);

        double mx = vx(click.comp_4798()), my = vy(click.comp_4799());
        // Snap flags are reset on every move so the guides reflect only the current position.
        snapCY = false; snapCX = false; snapY = false; snapX = false;

        if (dragging == 1) {
            float[] pr = LyricsHud.get().renderer.panelRect; // current w/h, overlay px
            double x = mx - grabDx, y = my - grabDy;
            double w = pr[2], h = pr[3];

            // Each axis tests the near edge, far edge, then centre; later matches overwrite
            // earlier ones, so centre snapping wins.
            if (Math.abs(x - SNAP) < SNAP) x = SNAP;
            if (Math.abs((x + w) - (field_22789 - SNAP)) < SNAP) x = field_22789 - SNAP - w;
            // Width 400, panel 100 wide at x 148: its centre 198 is 2 px from 200, so x becomes
            // 150 and the centre guide lights up.
            if (Math.abs((x + w / 2) - field_22789 / 2.0) < SNAP) { x = field_22789 / 2.0 - w / 2; snapCX = true; }

            if (Math.abs(y - SNAP) < SNAP) y = SNAP;
            if (Math.abs((y + h) - (field_22790 - SNAP)) < SNAP) y = field_22790 - SNAP - h;
            if (Math.abs((y + h / 2) - field_22790 / 2.0) < SNAP) { y = field_22790 / 2.0 - h / 2; snapCY = true; }

            // Position is stored as a fraction of the screen clamped to 0..1; x 150 on a 400 px
            // screen stores 0.375.
            cfg.panelX = (float) Math.max(0, Math.min(1, x / field_22789));
            cfg.panelY = (float) Math.max(0, Math.min(1, y / field_22790));
        } else {
            float[] lr = LyricsHud.get().renderer.lyricsRect; // current w/h
            double ax = mx - grabDx; // snap the line edge, not the grab point
            double ay = my - grabDy;

            // left edge implied by current alignment
            double left = switch (cfg.align) {
                case LEFT -> ax;
                case CENTER -> ax - lr[2] / 2f;
                case RIGHT -> ax - lr[2];
            };
            // CENTER, width 120, anchor 197 on a 400 px screen: left 137, centre 197 is 3 px off,
            // so the anchor moves to 200; centre takes priority over edges.
            if (Math.abs((left + lr[2] / 2f) - field_22789 / 2.0) < SNAP) { ax += field_22789 / 2.0 - (left + lr[2] / 2f); snapCX = true; }
            else if (Math.abs(left - SNAP) < SNAP) ax += SNAP - left;
            else if (Math.abs((left + lr[2]) - (field_22789 - SNAP)) < SNAP) ax += (field_22789 - SNAP) - (left + lr[2]);
            // Lyrics snap only to the vertical centre, tested on the anchor, not an edge.
            if (Math.abs(ay - field_22790 / 2.0) < SNAP) { ay = field_22790 / 2.0; snapCY = true; }

            cfg.lyricsX = (float) Math.max(0, Math.min(1, ax / field_22789));
            cfg.lyricsY = (float) Math.max(0, Math.min(1, ay / field_22790));
        }
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Ending a drag consumes the release and clears the guides so they vanish at once.
        if (dragging != 0) {
            dragging = 0;
            snapCX = false; snapCY = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Wheel over the compact column scrolls 36 px per notch, clamped to 0..maxScroll(), and
        // rebuilds only if the offset changed.
        if (compact && !controlsHidden && mx >= colX - 2) { // settings column
            int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * (BH + GAP) * 2));
            if (next != scroll) { scroll = next; method_41843(); }
            return true;
        }
        // Wheel over the friends list moves one row per notch; scrolling down is allowed only
        // while rows remain below the window.
        if (page == FRIENDS && mx >= listX - 4 && mx <= listX + listW
                && my >= listTop && my <= listBottom) {
            // Don't scroll into empty space below the last row.
            int next = Math.max(0, listScroll - (int) Math.signum(sy));
            if (next != listScroll && (sy > 0 || listScroll + rows.size() < listRows)) {
                listScroll = next; method_41843();
            }
            return true;
        }
        // Otherwise the wheel resizes whichever element is under the pointer by 0.05 per notch,
        // clamped to 0.5..3.0.
        int h = hit(mx, my);
        float step = (float) (Math.signum(sy) * 0.05);
        if (h == 1) {
            cfg.panelScale = Math.max(0.5f, Math.min(3.0f, cfg.panelScale + step));
            return true;
        }
        if (h == 2) {
            cfg.lyricsScale = Math.max(0.5f, Math.min(3.0f, cfg.lyricsScale + step));
            return true;
        }
        return super.method_25401(mx, my, sx, sy);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == org.lwjgl.glfw.GLFW.GLFW_KEY_H) {
            controlsHidden = !controlsHidden;
            method_41843();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419() {
        // Saves before returning to the parent screen.
        cfg.save();
        field_22787.method_29970(parent);
    }

    @Override
    public void method_25432() {
        // Saves again here so changes are written even when the screen is removed without going
        // through close.
        cfg.save();
    }
}
