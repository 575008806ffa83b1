/*
 * Settings editor with three pages, HUD, world and friends, selected by a static page index that
 * survives reopening. init lays out buttons and sliders through place, either wrapping them into
 * columns leftwards from the right edge or stacking them in one scrolled column. Each control
 * reads and writes the shared config directly, and any page, scroll or visibility change rebuilds
 * by re-running init. On the HUD page a scaled preview of the real HUD lets the panel and lyrics
 * be dragged with snapping and resized by scrolling. The friends page lists players and a queue,
 * and tick rebuilds it when that data changes.
 */
package dev.gabe.lyricshud.screen;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.friends.Friends;
import dev.gabe.lyricshud.friends.FriendsSnapshot;
import dev.gabe.lyricshud.friends.ListenService;
import dev.gabe.lyricshud.friends.Protocol;
import dev.gabe.lyricshud.media.NowPlaying;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * init recomputes all layout fields on every build, so state that must outlive a rebuild (scroll,
 * listScroll, controlsHidden, the drag fields) sits in fields init does not reset, while page is
 * static and outlives the screen itself.
 */
public class EditorScreen extends Screen {

    /** Magnetic snap range, in GUI px, used while dragging. */
    private static final int SNAP = 6;

    /**
     * Screen restored by onClose when the editor is left.
     */
    private final Screen parent;
    /**
     * Same config object the HUD renderer reads, so every edit shows in the preview at once; it is
     * written to disk only by save in onClose or removed.
     */
    private final LyricsHudConfig cfg = LyricsHud.get().config;

    // drag state: 0 none, 1 panel, 2 lyrics
    private int dragging = 0;
    /**
     * Offset from the grabbed element's anchor to the cursor, in unscaled HUD coordinates, held
     * constant for the drag so the element does not jump to the cursor.
     */
    private double grabDx, grabDy;
    private boolean snapX, snapY;
    /** Set while the dragged element is snapped to a centreline - drawn as a guide. */
    private boolean snapCX, snapCY;

    /** H hides the controls (and their scroll) so the preview can be seen in full. */
    private boolean controlsHidden = false;
    /** Every addRenderableWidget result, for the hide/show toggle. */
    private final java.util.List<AbstractWidget> controls = new java.util.ArrayList<>();

    /** Set once the preview has been drawn this frame, so extractRenderState
     * doesn't draw it a second time. */
    private boolean bgDrawn = false;

    /** The settings page being edited. Persists across the editor opening/closing. */
    private static int page = 0;
    /**
     * Page indices compared against page; nav buttons and init's per-page branches rely on exactly
     * these three values.
     */
    private static final int HUD = 0, WORLD = 1, FRIENDS = 2;

    /**
     * Layout cursor for place: col counts wrapped columns leftwards from colX, row counts slots in
     * the current column, and colTop/colBottom bound the vertical band; init resets col and row
     * before each build.
     */
    private int col = 0, row = 0, colX, colTop, colBottom;
    /**
     * One slot is BH + GAP = 18 px tall, and wrapped columns sit BW + 4 = 108 px apart.
     */
    private static final int BW = 104, BH = 16, GAP = 2;
    /** Compact mode scrolls a single column instead of wrapping - used when the
     * wrapped columns would take up too much of the screen width. */
    private boolean compact = false;
    /**
     * scroll is the pixel offset of the compact column, stepped by the wheel and clamped to
     * maxScroll; totalRows counts controls placed in compact mode and feeds maxScroll.
     */
    private int scroll = 0, totalRows = 0;

    public EditorScreen(Screen parent) {
        super(Component.literal("Lyrics HUD Editor"));
        this.parent = parent;
    }

    /**
     * Returning false keeps a single-player world running behind the editor, so the live HUD and
     * the world lyrics keep animating while settings change.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Sets the control's rectangle at the next slot and registers it both with the screen and in
     * controls. In compact mode y = colTop + row * 18 - scroll; e.g. row 5 with scroll 36 gives 4
     * + 90 - 36 = 58.
     */
    private void place(AbstractWidget b) {
        if (compact) {
            int y = colTop + row * (BH + GAP) - scroll;
            b.setRectangle(BW, BH, colX, y);
            row++; totalRows = row;
            controls.add(addRenderableWidget(b));
            // Scrolled off-screen: keep it out of render AND hit-testing
            if (y < colTop || y + BH > colBottom) b.visible = false;
            return;
        }
        // The check uses the slot's bottom edge: with colTop 4 and colBottom 214, row 10 ends at
        // 200 but row 11 would end at 218, so each column holds 11 controls before wrapping.
        if (colTop + row * (BH + GAP) + BH > colBottom) { col++; row = 0; }
        // Columns grow leftwards from colX, each one BW + 4 px further left.
        b.setRectangle(BW, BH, colX - col * (BW + 4), colTop + row * (BH + GAP));
        row++;
        controls.add(addRenderableWidget(b));
    }

    /**
     * Content height minus band height, floored at 0; e.g. 40 rows span 720 px, and a 210 px band
     * allows 510 px of scroll.
     */
    private int maxScroll() {
        return Math.max(0, totalRows * (BH + GAP) - (colBottom - colTop));
    }

    /**
     * Builds an ON/OFF button whose label is re-read through get after every click, so the text
     * reflects the stored config rather than a local flag; the § codes are Minecraft formatting
     * codes colouring the state.
     */
    private void toggle(String name, BooleanSupplier get, Consumer<Boolean> set) {
        Supplier<Component> label = () -> Component.literal(name + ": " + (get.getAsBoolean() ? "§aON" : "§cOFF"));
        place(Button.builder(label.get(), b -> {
            // Writes the negation of the value read back through get, so the toggle always flips
            // from what the config currently holds.
            set.accept(!get.getAsBoolean());
            b.setMessage(label.get());
        }).build());
    }

    /**
     * Button that moves an enum setting to the next constant in declaration order, wrapping after
     * the last; lbl turns the current constant into display text.
     */
    private <E extends Enum<E>> void cycle(String name, Class<E> type, Supplier<E> get,
                                           Consumer<E> set, Function<E, String> lbl) {
        Supplier<Component> label = () -> Component.literal(name + ": " + lbl.apply(get.get()));
        place(Button.builder(label.get(), b -> {
            E[] vals = type.getEnumConstants();
            // e.g. with three constants, ordinal 2 gives (2 + 1) % 3 = 0, back to the first
            // constant.
            set.accept(vals[(get.get().ordinal() + 1) % vals.length]);
            b.setMessage(label.get());
        }).build());
    }

    /** A slider mapped linearly onto [min, max] that writes its value through {@code set}. */
    private void slider(String name, double min, double max, DoubleSupplier get,
                        java.util.function.DoubleConsumer set, Function<Double, String> fmt) {
        // Normalises the current value to the slider's 0..1 position; e.g. Width 360 in [120, 600]
        // gives (360 - 120) / 480 = 0.5.
        double init = (get.getAsDouble() - min) / (max - min);
        place(new net.minecraft.client.gui.components.AbstractSliderButton(
                0, 0, BW, BH, Component.empty(), init) {
            { updateMessage(); }
            // The instance initializer calls this once, so the label shows the value before the
            // first move even though the constructor got an empty message; the value is mapped
            // back into [min, max] for display.
            @Override protected void updateMessage() {
                setMessage(Component.literal(name + ": " + fmt.apply(min + value * (max - min))));
            }
            // Writes through the same linear mapping used for the label, so slider position, label
            // and config agree; setters cast or round the double themselves.
            @Override protected void applyValue() { set.accept(min + value * (max - min)); }
        });
    }

    /**
     * Runs when the screen opens, on resize and on every rebuildWidgets call; it clears controls
     * and re-places everything, so anything built per page must be reset here.
     */
    @Override
    protected void init() {
        controls.clear();
        col = 0; row = 0;
        // The controls column hugs the right edge with a 6 px margin, and the bottom 26 px stay
        // free for the two footer text lines.
        colX = this.width - BW - 6;
        colTop = 4; colBottom = this.height - 26;

        // Switch to a single scrolling column when the wrapped columns would
        // cover too much of the screen.
        int rows = Math.max(1, (colBottom - colTop) / (BH + GAP));
        // Per-page control counts (world 30, friends 12, HUD 38) estimate the wrapped column
        // count; with at least 1 slot per column, e.g. 38 controls at 11 per column need 4
        // columns.
        int count = (int) Math.ceil((page == WORLD ? 30 : page == FRIENDS ? 12 : 38) / (double) rows);
        // Compact only when more than one column is needed and the columns exceed 45% of the
        // width; 4 columns are 432 px wide, so a screen narrower than 960 px goes compact.
        compact = count > 1 && count * (BW + 4) > this.width * 0.45;

        // Done is always the first slot, followed by links to the other two pages, so navigation
        // stays at the top of the column on every page.
        place(Button.builder(Component.literal("§lDone"), b -> onClose()).build());
        if (page != HUD) nav("§e◂ HUD settings", HUD);
        if (page != WORLD) nav(page == HUD ? "§eWorld settings ▸" : "§e◂ World settings", WORLD);
        if (page != FRIENDS) nav("§eFriends ▸", FRIENDS);

        if (page == FRIENDS) {
            initFriends();
        } else if (page == WORLD) {
            toggle("World mode", () -> cfg.worldMode, v -> cfg.worldMode = v);
            cycle("Style", LyricsHudConfig.WorldStyle.class,
                    () -> cfg.worldStyle, v -> cfg.worldStyle = v, v -> v.label);
            cycle("Colour", LyricsHudConfig.WorldColor.class, () -> cfg.worldColor, v -> cfg.worldColor = v, v -> v.label);
            cycle("Exit", LyricsHudConfig.ExitAnim.class, () -> cfg.worldExit, v -> cfg.worldExit = v, v -> v.label);
            slider("Size", 0.5, 2.0, () -> cfg.worldScale, v -> cfg.worldScale = (float) v, v -> String.format("%.2fx", v));
            slider("Distance", 2.5, 7.0, () -> cfg.worldDistance, v -> cfg.worldDistance = (float) v, v -> String.format("%.1f m", v));
            slider("Height", 0.0, 2.0, () -> cfg.worldHeight, v -> cfg.worldHeight = (float) v, v -> String.format("%.2f m", v));
            slider("3D depth", 0.0, 0.12, () -> cfg.worldDepth, v -> cfg.worldDepth = (float) v,
                    v -> v < 0.004 ? "flat" : Math.round(v * 100) + " cm");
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

            // Each nudge shifts the sync offset by 250 ms; the footer line shows the current
            // song's resulting offset.
            place(Button.builder(Component.literal("Sync -0.25s"), b -> LyricsHud.get().nudgeOffset(-250)).build());
            place(Button.builder(Component.literal("Sync +0.25s"), b -> LyricsHud.get().nudgeOffset(250)).build());

            // Restores only the visual world fields from a fresh default config, leaving the
            // toggles as they are, then rebuilds so the sliders move to the restored values.
            place(Button.builder(Component.literal("Reset world settings"), b -> {
                var d = new LyricsHudConfig();
                cfg.worldStyle = d.worldStyle; cfg.worldColor = d.worldColor; cfg.worldExit = d.worldExit;
                cfg.worldScale = d.worldScale; cfg.worldDistance = d.worldDistance; cfg.worldHeight = d.worldHeight;
                cfg.worldDepth = d.worldDepth; cfg.worldGlow = d.worldGlow; cfg.worldTint = d.worldTint;
                cfg.worldOpacity = d.worldOpacity;
                rebuildWidgets();
            }).build());
        } else {
            // A theme preset may change several fields, so the whole page is rebuilt to refresh
            // every slider and toggle label.
            cycle("Theme", LyricsHudConfig.Theme.class, () -> cfg.theme,
                    t -> { cfg.applyThemePreset(t); rebuildWidgets(); }, t -> t.label);
            cycle("Anim", LyricsHudConfig.Anim.class, () -> cfg.animation, a -> cfg.animation = a, a -> a.label);
            // Label keeps only the first letter of the constant name upper-case, e.g. CENTER
            // becomes Center.
            cycle("Align", LyricsHudConfig.Align.class, () -> cfg.align, a -> cfg.align = a,
                    a -> a.name().charAt(0) + a.name().substring(1).toLowerCase());

            slider("Opacity", 0.0, 1.0, () -> cfg.opacity, v -> cfg.opacity = (float) v,
                    v -> Math.round(v * 100) + "%");
            // Width is stored as an int, so the value is rounded on write and the label rounds the
            // same way.
            slider("Width", 120, 600, () -> cfg.maxWidth, v -> cfg.maxWidth = (int) Math.round(v),
                    v -> String.valueOf(Math.round(v)));
            slider("Font", 1.0, 3.5, () -> cfg.fontScale, v -> cfg.fontScale = (float) v,
                    v -> String.format("%.2fx", v));
            place(Button.builder(Component.literal("Sync -0.25s"), b -> LyricsHud.get().nudgeOffset(-250)).build());
            place(Button.builder(Component.literal("Sync +0.25s"), b -> LyricsHud.get().nudgeOffset(250)).build());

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

            // Each pair is the config key and the button label; the getter asks providerEnabled
            // while the setter writes straight into the providers map under the same key.
            for (String[] p : new String[][]{{"lrclib", "lrclib"}, {"netease", "NetEase"}, {"kugou", "Kugou"}, {"qqmusic", "QQ Music"}, {"lyricsovh", "lyrics.ovh"}}) {
                toggle(p[1], () -> cfg.providerEnabled(p[0]), v -> cfg.providers.put(p[0], v));
            }

            place(Button.builder(Component.literal("Re-search lyrics"),
                    b -> LyricsHud.get().refreshLyrics()).build());

            // Restores panel position and scale from a default config, re-applies the current
            // theme preset and sets lyrics scale back to 1, then rebuilds so controls reflect the
            // change.
            place(Button.builder(Component.literal("Reset layout"), b -> {
                var d = new LyricsHudConfig();
                cfg.panelX = d.panelX; cfg.panelY = d.panelY; cfg.panelScale = d.panelScale;
                cfg.applyThemePreset(cfg.theme); cfg.lyricsScale = 1f;
                rebuildWidgets();
            }).build());
        }
        // Re-applied on every rebuild so hidden controls stay hidden.
        if (controlsHidden) for (var c : controls) c.visible = false;
        // Clamped after placing, since maxScroll needs the row count this build has just produced;
        // a clamped offset places the controls again.
        if (scroll > maxScroll()) { scroll = maxScroll(); rebuildWidgets(); }
    }

    /**
     * Switches page and resets both the control scroll and the friends-list scroll before
     * rebuilding, since an offset from one page means nothing on another; page being static, the
     * choice is kept for the next opening.
     */
    private void nav(String label, int target) {
        place(Button.builder(Component.literal(label), b -> { page = target; scroll = 0; listScroll = 0; rebuildWidgets(); }).build());
    }

    // ----- Friends page -----

    /** A retained row geometry, valid until the next build. {@code textRight}
     * is just left of this row's button stack, so the text can be clipped
     * before it runs under the buttons. */
    private record Row(int y, Protocol.Player player, Protocol.QueueItem item, String header, int textRight) {}
    /**
     * Only the rows in the visible window, with their screen y filled in; drawFriends iterates
     * these, so rows.size() is the visible count.
     */
    private final java.util.List<Row> rows = new java.util.ArrayList<>();
    private int listX, listW, listTop, listBottom;
    /**
     * listScroll is the index of the first visible entry in the full list; listRows is the full
     * entry count, headers included.
     */
    private int listScroll, listRows;
    /**
     * Snapshot version and listen status captured at build time for tick to compare; -1 and null
     * mean nothing has been built yet.
     */
    private long builtVersion = -1;
    private Friends.ListenStatus builtListen;
    /**
     * Row pitch holding a name line at y + 2 and a detail line at y + 13.
     */
    private static final int ROW_H = 24;

    /**
     * Places the setting toggles and action buttons like any other page, then flattens players and
     * queue into Row entries and gives only the visible window its per-row buttons through
     * placeRowButtons. The snapshot version and listen status captured here let tick decide when
     * to rebuild.
     */
    private void initFriends() {
        Friends f = Friends.get();

        toggle("Friends", () -> cfg.friendsEnabled, v -> cfg.friendsEnabled = v);
        toggle("Share music", () -> cfg.shareListening, v -> cfg.shareListening = v);
        toggle("Badges", () -> cfg.showBadges, v -> cfg.showBadges = v);

        // Under AUTO, show the service actually in effect.
        Supplier<Component> svcLabel = () -> {
            ListenService eff = f.service();
            if (cfg.listenService != ListenService.AUTO) {
                return Component.literal("Service: " + cfg.listenService.shortLabel);
            }
            // Under AUTO a null effective service prompts the user to pick one.
            return Component.literal(eff == null ? "§e§lService: pick one" : "Auto: " + eff.shortLabel);
        };
        place(Button.builder(svcLabel.get(), b -> {
            ListenService[] v = ListenService.values();
            // Cycles through every ListenService constant, AUTO included, wrapping after the last.
            cfg.listenService = v[(cfg.listenService.ordinal() + 1) % v.length];
            b.setMessage(svcLabel.get());
        }).build());

        place(Button.builder(Component.literal("Add my song"), b -> f.addMySong()).build());

        // Offers either share or stop depending on whether a Jam is currently shared; each click
        // rebuilds so the opposite button replaces it.
        if (f.myJam() == null) {
            place(Button.builder(Component.literal("§aShare my Jam"), b -> {
                f.shareJamFromClipboard(minecraft); rebuildWidgets();
            }).build());
        } else {
            place(Button.builder(Component.literal("Stop sharing Jam"), b -> {
                f.stopJam(); rebuildWidgets();
            }).build());
        }

        // The stop button exists only while the listen-along phase is not IDLE; tick rebuilds on a
        // phase change, so it appears and disappears on its own.
        if (f.listenStatus().phase() != dev.gabe.lyricshud.friends.ListenAlongLogic.Phase.IDLE) {
            place(Button.builder(Component.literal("§cStop listening"), b -> f.stopFollowing()).build());
        }

        FriendsSnapshot s = f.snapshot();
        Friends.ListenStatus ls = f.listenStatus();
        builtVersion = s.version();
        builtListen = ls;
        rows.clear();

        // Left edge of the controls block, the same formula as controlsLeft; col is the last
        // column reached by the place calls above.
        int colLeft = compact ? colX - 4 : colX - col * (BW + 4) - 4;
        // e.g. with controls starting at x 500, listW is min(420, 500 - 8 - 8) = 420; on a narrow
        // screen it never drops below 40.
        listX = 8;
        // Cap the list width and keep it left of the controls.
        listW = Math.max(40, Math.min(420, colLeft - listX - 8));
        listTop = 30; listBottom = this.height - 30;
        // Connection state picks the empty-players message and decides whether own queue items can
        // be removed.
        boolean connected = s.connected();

        // Header rows are real entries so they scroll along with the list.
        java.util.List<Row> all = new java.util.ArrayList<>();
        all.add(new Row(0, null, null, "Players with Lyrics HUD", 0));
        for (Protocol.Player p : s.players()) all.add(new Row(0, p, null, null, 0));
        if (s.players().isEmpty()) {
            all.add(new Row(0, null, null,
                    connected ? "§7Nobody else here has Lyrics HUD yet" : "§7–", 0));
        }
        all.add(new Row(0, null, null, "Queue (" + s.queue().size() + ")", 0));
        for (Protocol.QueueItem q : s.queue()) all.add(new Row(0, null, q, null, 0));
        if (s.queue().isEmpty()) {
            all.add(new Row(0, null, null, "§7Empty · \"+ Queue\" on a player, or \"Add my song\"", 0));
        }
        listRows = all.size();

        // Whole rows fitting between listTop and listBottom, at least 1.
        int visible = Math.max(1, (listBottom - listTop) / ROW_H);
        // Clamps the stored scroll so the last window is full; e.g. 15 entries with 8 visible
        // allow 0..7, and when everything fits listRows - visible is negative and the outer max
        // gives 0.
        listScroll = Math.max(0, Math.min(listScroll, listRows - visible));

        // Row buttons stack leftwards from 4 px inside the list's right edge, and may use room px
        // (the list width less 110) before switching to short labels.
        int bx = listX + listW - 4;
        int room = listW - 110; // buttons may use this much before the name is clipped
        // Only entries inside the window get a Row; y is relative to the window, not to the full
        // list.
        for (int i = listScroll; i < all.size() && i - listScroll < visible; i++) {
            Row r = all.get(i);
            int y = listTop + (i - listScroll) * ROW_H;
            // Offset of 4 px centres the 16 px button in the 24 px row.
            int by = y + 4;

            java.util.List<RowButton> bs = new java.util.ArrayList<>();
            if (r.player() != null) {
                Protocol.Player p = r.player();
                // Players are matched on uuid, never on name.
                boolean following = p.uuid().equalsIgnoreCase(ls.uuid() == null ? "" : ls.uuid());
                // A null listen uuid is compared as an empty string, so no player matches when
                // nobody is being followed; a song is offered only while the player shares and has
                // a track.
                boolean song = p.sharing() && p.track() != null;
                if (p.hasJam()) bs.add(new RowButton("§aJoin Jam", "§aJam", 0, () -> f.joinJam(p)));
                // optional 1 makes + Queue the first button dropped when even short labels do not
                // fit.
                if (song) bs.add(new RowButton("+ Queue", "+Q", 1, () -> f.queueAdd(p.track())));
                // Stop replaces Listen for the followed player; Listen also requires canPlay on
                // the track.
                if (following) {
                    bs.add(new RowButton("§cStop", "§cStop", 0, f::stopFollowing));
                } else if (song && Friends.canPlay(p.track())) {
                    bs.add(new RowButton("Listen with " + p.name(), "Listen", 0, () -> f.listenAlong(p)));
                }
            } else if (r.item() != null) {
                Protocol.QueueItem q = r.item();
                // Remove is offered only when connected and the item was added by this client's
                // own uuid, compared case-insensitively.
                if (connected && q.by().uuid().equalsIgnoreCase(s.you().uuid()))
                    bs.add(new RowButton("Remove", "✕", 0, () -> f.queueRemove(q)));
                if (Friends.canPlay(q.track())) bs.add(new RowButton("Play", "▶", 0, () -> f.play(q)));
            }

            // textRight is stored 6 px left of the leftmost button so drawFriends clips the row's
            // text before it reaches the buttons.
            int x = placeRowButtons(bs, bx, by, room);
            rows.add(new Row(y, r.player(), r.item(), r.header(), x - 6));
        }
    }

    /** A row action. When the full labels don't fit, the short labels are used;
     * if even those don't fit, buttons with {@code optional} > 0 are dropped. */
    private record RowButton(String label, String shortLabel, int optional, Runnable action) {}

    /** @return the x the button stack starts at */
    private int placeRowButtons(java.util.List<RowButton> bs, int right, int y, int room) {
        // Falls back to short labels when full labels exceed room, and drops optional buttons only
        // if short labels still exceed it; e.g. full labels of 180 px with room 150 switch to
        // short, and short labels of 160 px then lose + Queue.
        boolean tight = buttonsWidth(bs, false) > room;
        java.util.List<RowButton> use = new java.util.ArrayList<>(bs);
        if (tight && buttonsWidth(use, true) > room) use.removeIf(b -> b.optional() > 0);
        int x = right;
        // Laid right to left in list order, so the first RowButton ends up rightmost.
        for (RowButton b : use) {
            String text = tight ? b.shortLabel() : b.label();
            int w = buttonWidth(text);
            if (x - w < listX) break; // safety net behind the cap above
            // Full labels are clipped to the button width less 8 px of padding; since buttonWidth
            // caps at 110, a long Listen with name gets an ellipsis.
            x = addRowButton(Button.builder(Component.literal(tight ? text : clip(text, w - 8)),
                    btn -> b.action().run()).build(), x, y, w);
        }
        return x;
    }

    /**
     * Sum of button widths plus the 2 px gap addRowButton leaves after each.
     */
    private int buttonsWidth(java.util.List<RowButton> bs, boolean tight) {
        int w = 0;
        for (RowButton b : bs) w += buttonWidth(tight ? b.shortLabel() : b.label()) + 2;
        return w;
    }

    private int buttonWidth(String text) {
        // Text width plus 10 px padding, clamped to 18..110; e.g. text 40 px wide gives a 50 px
        // button.
        return Math.max(18, Math.min(110, font.width(text) + 10));
    }

    /**
     * Places b with its right edge at right and returns the next right edge, 2 px left of b's left
     * edge.
     */
    private int addRowButton(Button b, int right, int y, int w) {
        b.setRectangle(w, BH, right - w, y);
        controls.add(addRenderableWidget(b));
        return right - w - 2;
    }

    // Rebuild the friends page only when the snapshot or listen state changed.
    @Override
    public void tick() {
        super.tick();
        if (page != FRIENDS) return;
        Friends f = Friends.get();
        Friends.ListenStatus ls = f.listenStatus();
        // Rebuilds when nothing was built yet, the snapshot version moved, or the listen phase or
        // followed uuid changed; Objects.equals copes with a null uuid on either side, and the
        // rebuild re-runs init so buttons match the data.
        if (builtListen == null || f.snapshot().version() != builtVersion
                || ls.phase() != builtListen.phase()
                || !java.util.Objects.equals(ls.uuid(), builtListen.uuid())) rebuildWidgets();
    }

    /**
     * Draws the friends text each frame over the row geometry from initFriends, reading a fresh
     * snapshot so names, positions and follower counts update between rebuilds while buttons stay
     * put.
     */
    private void drawFriends(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        Friends f = Friends.get();
        FriendsSnapshot s = f.snapshot();
        Friends.ListenStatus ls = f.listenStatus();
        // Timestamp used to project each player's playback position to this frame.
        long now = f.now();

        g.text(font, "§lFriends", listX, 8, 0xFFFFFFFF, true);

        NowPlaying np = LyricsHud.get().nowPlaying();
        String mine = !cfg.shareListening ? "§7You: not sharing (turn on \"Share music\")"
                : np == null ? "§7You: sharing · nothing playing"
                : "§7You: sharing " + clip(np.title() + " – " + np.artist(), listW - 110);
        if (f.myJam() != null) mine += " §a· sharing your Jam";
        int along = s.followersOf(s.you().uuid());
        // substring(2) strips the two-character colour code every branch of mine starts with, so
        // the listener prefix keeps its own colour.
        if (along > 0) mine = "§b♪ " + along + " listening along §7· " + mine.substring(2);
        // Give the identity line most of the panel width.
        g.text(font, clip(mine, listW - 56), listX + 52, 8, 0xFFFFFFFF, true);

        for (Row r : rows) {
            int y = r.y();
            // Text space between the list's left edge and the row's buttons.
            int textW = r.textRight() - listX - 6;

            if (r.header() != null) {
                // Grey (§7) headers are placeholder notes; the rest are section titles.
                boolean section = !r.header().startsWith("§7");
                g.text(font, clip(r.header(), listW - 4), listX, y + 8,
                        section ? 0xFFFFD060 : 0xFFAAAAAA, true);
                continue;
            }

            if (r.player() != null) {
                // Prefer the live snapshot entry over the one captured at build time.
                Protocol.Player p = s.byUuid().getOrDefault(r.player().uuid().toLowerCase(java.util.Locale.ROOT), r.player());
                boolean following = p.uuid().equalsIgnoreCase(ls.uuid() == null ? "" : ls.uuid());
                int fol = s.followersOf(p.uuid());
                String name = (p.live() ? "§b♪ §f" : "§f") + p.name()
                        + (p.hasJam() ? " §a♪ Jam" : "")
                        + (fol > 0 ? " §7(" + fol + " listening)" : "")
                        + (following ? " §a· " + ls.text() : "");
                g.text(font, clip(name, textW + 6), listX, y + 2, 0xFFFFFFFF, true);

                String line;
                if (p.sharing() && p.track() != null) {
                    Protocol.Track t = p.track();
                    // e.g. 83 s played of a 200 s track shows 1:23 / 3:20; a zero or negative
                    // duration shows the position alone.
                    String pos = fmt(p.positionAt(now)) + (t.durationMs() > 0 ? " / " + fmt(t.durationMs()) : "");
                    // Only show the right-aligned timestamp if the title keeps
                    // some room of its own.
                    int pw = textW > font.width(pos) + 30 ? font.width(pos) : 0;
                    // Drawn right-aligned at the end of the text area on the detail line.
                    if (pw > 0) g.text(font, pos, listX + 6 + textW - pw, y + 13, 0xFF8A93A6, true);
                    // A paused track is prefixed with a pause glyph, and the title is clipped to
                    // leave 12 px before the timestamp.
                    line = (p.playing() ? "§7" : "§8❚❚ ") + clip(t.label(), textW - (pw > 0 ? pw + 12 : 4));
                } else {
                    line = p.hasJam() ? "§7hosting a Spotify Jam" : "§8not sharing";
                }
                g.text(font, clip(line, textW), listX + 6, y + 13, 0xFFFFFFFF, true);
            } else if (r.item() != null) {
                Protocol.QueueItem q = r.item();
                g.text(font, clip(q.track().title(), textW), listX, y + 2, 0xFFFFFFFF, true);
                g.text(font, clip("§7" + q.track().artist() + " §8· added by " + q.by().name(), textW),
                        listX + 6, y + 13, 0xFFFFFFFF, true);
            }
        }

        // Arrows appear only when entries lie above or below the visible window.
        if (listScroll > 0) g.text(font, "▲", listX + listW - 10, listTop - 12, 0xFFAAAAAA, true);
        // rows holds only visible entries, so this tests whether any entries remain after the
        // window.
        if (listScroll + rows.size() < listRows) {
            g.text(font, "▼", listX + listW - 10, listBottom + 2, 0xFFAAAAAA, true);
        }

        // Status colour follows the connection state, whether or not friends are enabled.
        String status = cfg.friendsEnabled ? s.statusLine(System.currentTimeMillis()) : "Friends are off";
        g.text(font, status, 4, this.height - 22, s.connected() ? 0xFF9BFF4A : 0xFFFFD060, true);
        String flash = f.flash();
        // A non-empty flash message takes precedence over the listen status and the key hints.
        g.text(font, flash.isEmpty()
                ? (ls.phase() != dev.gabe.lyricshud.friends.ListenAlongLogic.Phase.IDLE
                ? "Listening with " + ls.name() + " · " + ls.text()
                : "Esc save · H hide controls")
                : flash, 4, this.height - 12, 0xFFBFC8D8, true);
    }

    /**
     * Returns s when it fits, an empty string when the ellipsis plus 2 px won't fit, and otherwise
     * the longest prefix fitting alongside an appended ellipsis.
     */
    private String clip(String s, int w) {
        if (font.width(s) <= w) return s;
        if (w <= font.width("…") + 2) return "";
        return font.plainSubstrByWidth(s, w - font.width("…")) + "…";
    }

    /**
     * Formats milliseconds as m:ss with no hour field; e.g. 754000 ms gives 12:34, and negative
     * input gives 0:00.
     */
    private static String fmt(long ms) {
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /**
     * Draws the preview as the background layer; extractRenderState checks bgDrawn and draws it
     * itself when this call did not run first.
     */
    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        drawPreview(g, delta);
    }

    /**
     * Left edge of the controls block with a 4 px margin; in wrapped mode col is the leftmost
     * column used by the last build.
     */
    private int controlsLeft() {
        return compact ? colX - 4 : colX - col * (BW + 4) - 4;
    }

    /**
     * Computes previewScale, previewX and previewY, the scale and offset that map full-screen HUD coordinates into the
     * preview box; other pages and hidden controls get the identity mapping.
     */
    private void layoutPreview() {
        // With controls shown on the HUD page, shrink the preview to fit beside them.
        if (controlsHidden || page != HUD) { previewScale = 1; previewX = previewY = 0; return; }
        // Fits the full screen into the area bounded by controlsLeft() - 4 and the footer at
        // height - 28.
        var f = PreviewFit.fit(this.width, this.height, controlsLeft() - 4, this.height - 28, 4);
        previewScale = f.scale(); previewX = f.x(); previewY = f.y();
    }

    private float previewScale = 1f;
    private int previewX, previewY;

    /**
     * Inverse of the preview transform, mapping a screen point back to HUD coordinates; e.g. with
     * previewScale 0.5 and previewX 10, mouse x 110 maps to 200.
     */
    private double vx(double mx) { return (mx - previewX) / previewScale; }
    private double vy(double my) { return (my - previewY) / previewScale; }

    private void drawPreview(net.minecraft.client.gui.GuiGraphicsExtractor g, float delta) {
        bgDrawn = true;
        layoutPreview();
        // In a world the live scene is the backdrop; only the main menu needs the panorama.
        if (minecraft.level == null) extractPanorama(g, delta);

        // Friends and world pages draw only a dimming backdrop and return before the HUD renderer
        // is called.
        if (page == FRIENDS) {
            g.fill(0, 0, this.width, this.height, 0x90000000);
            g.fill(listX - 4, listTop - 4, listX + listW, listBottom, 0xB0101218);
            return;
        }
        if (page == WORLD) { g.fill(controlsLeft(), 0, this.width, this.height, 0x50000000); return; }
        g.fill(0, 0, this.width, this.height, 0x40000000);

        // On-screen size of the scaled preview box.
        int pw = Math.round(this.width * previewScale), ph = Math.round(this.height * previewScale);
        if (previewScale < 1f) {
            // Pillarbox: paint the matte behind, then clip to the preview so the
            // pose translate can't walk past it onto the controls.
            g.fill(previewX, previewY, previewX + pw, previewY + ph, 0x30000000);
            g.outline(previewX - 1, previewY - 1, pw + 2, ph + 2, 0x60FFFFFF);
            g.enableScissor(previewX, previewY, previewX + pw, previewY + ph);
        }
        // Between push and pop everything is in full-screen HUD coordinates, so the renderer and
        // guides use this.width and this.height unchanged.
        var p = g.pose();
        p.pushMatrix();
        p.translate(previewX, previewY);
        p.scale(previewScale, previewScale);

        // Centre guides are always drawn faintly and redrawn in snapCol only while a drag is
        // snapped to them.
        final int snapCol = 0xFF60D0FF;
        int guide = 0x30FFFFFF;
        // Centre guides.
        g.fill(this.width / 2, 0, this.width / 2 + 1, this.height, guide);
        g.fill(0, this.height / 2, this.width, this.height / 2 + 1, guide);
        // The renderer fills panelRect and lyricsRect while drawing, so the outlines below and the
        // hit tests use this frame's layout.
        LyricsHud.get().renderer.render(g, true, true);

        // Outline the rects the renderer just laid out.
        float[] pr = LyricsHud.get().renderer.panelRect;
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        if (cfg.showPanel)
            g.outline((int) pr[0] - 1, (int) pr[1] - 1, (int) pr[2] + 2, (int) pr[3] + 2, dragging == 1 ? 0xFFFFD060 : 0x80FFFFFF);
        if (cfg.showLyrics)
            g.outline((int) lr[0] - 1, (int) lr[1] - 1, (int) lr[2] + 2, (int) lr[3] + 2, dragging == 2 ? 0xFFFFD060 : 0x80FFFFFF);

        // Lit only while it will snap - the line's presence is the feedback.
        if (dragging != 0) {
            if (snapCX) g.fill(this.width / 2, 0, this.width / 2 + 1, this.height, snapCol);
            if (snapCY) g.fill(0, this.height / 2, this.width, this.height / 2 + 1, snapCol);
        }
        // Pops the transform before disabling the scissor, unwinding state in reverse order.
        p.popMatrix();
        if (previewScale < 1f) g.disableScissor();
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Falls back to drawing the preview when extractBackground did not run this frame; bgDrawn
        // is cleared after the widgets so the next frame starts fresh.
        if (!bgDrawn) drawPreview(g, delta);
        super.extractRenderState(g, mouseX, mouseY, delta);
        bgDrawn = false;
        // The friends page has its own footer, drawn by drawFriends instead of the help text.
        if (page == FRIENDS) { drawFriends(g); return; }

        NowPlaying np = LyricsHud.get().nowPlaying();
        String help = page == WORLD
                ? "World settings preview live in the world · H hide controls · Esc save"
                : compact ? "Drag · scroll to resize · scroll the list for more · H hide · Esc save"
                : "Drag panel / lyrics · scroll to resize · H hide controls · Esc save";
        // Scroll indicator for the compact column; it can't be dragged.
        if (compact && !controlsHidden && maxScroll() > 0) {
            // Thumb height is the band's share of total content, at least 12 px; e.g. a 210 px
            // band with maxScroll 510 gives 210 * 210 / 720 = 61, and the thumb top moves linearly
            // with scroll.
            int trackH = colBottom - colTop;
            int thumbH = Math.max(12, trackH * trackH / (trackH + maxScroll()));
            int thumbY = colTop + (trackH - thumbH) * scroll / Math.max(1, maxScroll());
            g.fill(colX + BW + 1, colTop, colX + BW + 3, colBottom, 0x40FFFFFF);
            g.fill(colX + BW + 1, thumbY, colX + BW + 3, thumbY + thumbH, 0xC0FFFFFF);
        }
        g.text(font, help, 4, this.height - 22, 0xFFFFFFFF, true);
        String off = np == null
                ? "Nothing playing - showing sample lyrics"
                : "Sync offset for this song: " + String.format("%+.2f s", cfg.offsetFor(LyricsHud.songKey(np)) / 1000f);
        g.text(font, off, 4, this.height - 12, 0xFFBFC8D8, true);
    }

    /**
     * Returns 2 for the lyrics rect, 1 for the panel, 0 for neither; lyrics are tested first so
     * they win where the two overlap, only the HUD page has draggable elements, and clicks outside
     * a shrunk preview box never hit.
     */
    private int hit(double rmx, double rmy) {
        if (page != HUD) return 0;
        if (previewScale < 1f && (rmx < previewX || rmy < previewY || rmx > previewX + width * previewScale || rmy > previewY + height * previewScale)) return 0;
        double mx = vx(rmx), my = vy(rmy);
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        float[] pr = LyricsHud.get().renderer.panelRect;
        // A zero width means the renderer laid out nothing there, so that rect is skipped.
        if (cfg.showLyrics && lr[2] > 0 && mx >= lr[0] && mx <= lr[0] + lr[2] && my >= lr[1] && my <= lr[1] + lr[3]) return 2;
        if (cfg.showPanel && pr[2] > 0 && mx >= pr[0] && mx <= pr[0] + pr[2] && my >= pr[1] && my <= pr[1] + pr[3]) return 1;
        return 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Widgets get the click first, so a button above the preview takes priority over starting
        // a drag.
        if (super.mouseClicked(e, doubleClick)) return true;
        if (e.button() != 0) return false;
        int h = hit(e.x(), e.y());
        if (h == 0) return false;
        dragging = h;
        double mx = vx(e.x()), my = vy(e.y());
        if (h == 1) {
            float[] pr = LyricsHud.get().renderer.panelRect;
            // The panel grab offset comes from its rendered top-left corner.
            grabDx = mx - pr[0]; grabDy = my - pr[1];
        } else {
            // The lyrics grab offset comes from the anchor stored as screen fractions, which
            // mouseDragged writes back, so the anchor keeps the same offset from the cursor.
            grabDx = mx - cfg.lyricsX * this.width; grabDy = my - cfg.lyricsY * this.height;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Without an active drag, sliders and other widgets get the event.
        if (dragging == 0) return super.mouseDragged(e, dx, dy);
        double mx = vx(e.x()), my = vy(e.y());
        // Snap flags are recomputed on every move, so a guide lights only while the current
        // position snaps.
        snapCX = snapCY = snapX = snapY = false;
        if (dragging == 1) {
            // Panel drags by its top-left, measured from its *current* rect so the
            // grab offset (grabDx) is honoured exactly.
            float[] pr = LyricsHud.get().renderer.panelRect;
            // Each axis checks left edge, right edge, then centre, so a later match overrides an
            // earlier one; e.g. on a 400 px screen a 100 px panel at x 148 has centre 198, within
            // 6 of 200, and moves to 150.
            double x = mx - grabDx, y = my - grabDy;
            double w = pr[2], h = pr[3];
            // Snap to all four edges and then the centreline.
            if (Math.abs(x - 4) < SNAP) x = 4;
            if (Math.abs(x + w - (this.width - 4)) < SNAP) x = this.width - 4 - w;
            if (Math.abs(x + w / 2 - this.width / 2.0) < SNAP) { x = this.width / 2.0 - w / 2; snapCX = true; }
            if (Math.abs(y - 4) < SNAP) y = 4;
            if (Math.abs(y + h - (this.height - 4)) < SNAP) y = this.height - 4 - h;
            if (Math.abs(y + h / 2 - this.height / 2.0) < SNAP) { y = this.height / 2.0 - h / 2; snapCY = true; }
            // Stored as a fraction of screen size clamped to 0..1, so the position follows resizes
            // and a panel dragged past an edge stops at 0 or 1.
            cfg.panelX = (float) Math.max(0, Math.min(1, x / this.width));
            cfg.panelY = (float) Math.max(0, Math.min(1, y / this.height));
        } else {
            float[] lr = LyricsHud.get().renderer.lyricsRect;
            // The anchor is converted to the rect's left edge for the alignment; e.g. centred
            // lyrics 200 px wide anchored at 300 have left 200.
            double ax = mx - grabDx, ay = my - grabDy;
            // Work in left-edge space so every snap is a direct comparison.
            double left = switch (cfg.align) {
                case LEFT -> ax;
                case CENTER -> ax - lr[2] / 2f;
                case RIGHT -> ax - lr[2];
            };
            // The centre snap is tried first and excludes the edge snaps; each shift is added to
            // the anchor, so it works for any alignment.
            if (Math.abs(left + lr[2] / 2f - this.width / 2.0) < SNAP) {
                ax += (this.width / 2.0) - (left + lr[2] / 2f); snapCX = true;
            } else if (Math.abs(left - 4) < SNAP) ax += 4 - left;
            else if (Math.abs(left + lr[2] - (this.width - 4)) < SNAP) ax += (this.width - 4) - (left + lr[2]);
            // Vertically the anchor itself snaps to mid-screen; lyrics have no top or bottom edge
            // snap.
            if (Math.abs(ay - this.height / 2.0) < SNAP) { ay = this.height / 2.0; snapCY = true; }
            cfg.lyricsX = (float) Math.max(0, Math.min(1, ax / this.width));
            cfg.lyricsY = (float) Math.max(0, Math.min(1, ay / this.height));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Ending a drag clears the centre-guide flags so no guide stays lit.
        if (dragging != 0) { dragging = 0; snapCX = snapCY = false; return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the compact column, which starts 2 px left of colX, the wheel scrolls two slots (36
        // px) per notch within 0..maxScroll and rebuilds only when the offset changed; the event
        // is consumed either way.
        if (compact && !controlsHidden && mx >= colX - 2) {
            int next = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * (BH + GAP) * 2));
            if (next != scroll) { scroll = next; rebuildWidgets(); }
            return true;
        }
        // Inside the friends list the wheel moves one entry per notch; up stops at 0 here, down
        // stops once no rows remain below, and initFriends clamps again on rebuild.
        if (page == FRIENDS && mx >= listX - 4 && mx <= listX + listW && my >= listTop && my <= listBottom) {
            int next = Math.max(0, listScroll - (int) Math.signum(sy));
            // Only scroll down while rows remain below the visible ones.
            if (next != listScroll && (sy > 0 || listScroll + rows.size() < listRows)) {
                listScroll = next; rebuildWidgets();
            }
            return true;
        }
        int h = hit(mx, my);
        // Elsewhere the wheel resizes the element under the cursor by 0.05 per notch within
        // 0.5..3; e.g. panelScale 2.98 scrolled up becomes 3.
        float step = (float) (Math.signum(sy) * 0.05);
        if (h == 1) { cfg.panelScale = Math.max(0.5f, Math.min(3f, cfg.panelScale + step)); return true; }
        if (h == 2) { cfg.lyricsScale = Math.max(0.5f, Math.min(3f, cfg.lyricsScale + step)); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // The rebuild lets init re-apply visibility, and layoutPreview then switches the preview
        // to full screen.
        if (e.key() == GLFW.GLFW_KEY_H) {
            controlsHidden = !controlsHidden;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Saves before returning to the parent screen.
        cfg.save();
        minecraft.setScreenAndShow(parent);
    }

    /**
     * Saving here as well persists the edits even when the screen is left without going through
     * onClose.
     */
    @Override
    public void removed() { cfg.save(); }
}
