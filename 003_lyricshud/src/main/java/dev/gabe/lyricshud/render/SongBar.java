/*
 * Swaps the experience bar area for a song display while a track is active, and draws cover art
 * beside the hotbar. register installs an art slot after the hotbar, an info-bar replacement that
 * draws progress and title instead of vanilla, and a level replacement that hides itself, both
 * keyed on songBarActive. tick must run every client tick; any XP change pushes xpShownUntil
 * forward, and songBarActive stays false until that time passes. active applies the config and
 * playback filters shared by all three draws.
 */
package dev.gabe.lyricshud.render;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.media.NowPlaying;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_10799;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.joml.Matrix3x2fStack;

/**
 * While music plays, the vanilla experience bar becomes the song progress bar and the level figure
 * becomes the title line. The swap only shows when no XP has changed in the last
 * {@value #REVERT_NS} ns, so picking up XP shows the real bar for a few seconds first. An album
 * art slot is also drawn next to the hotbar.
 */
public final class SongBar {
    private static final class_2960 SLOT_LEFT = class_2960.method_60656("hud/hotbar_offhand_left");
    private static final class_2960 SLOT_RIGHT = class_2960.method_60656("hud/hotbar_offhand_right");
    private static final class_2960 XP_BG = class_2960.method_60656("hud/experience_bar_background");
    private static final class_2960 XP_FG = class_2960.method_60656("hud/experience_bar_progress");

    private static final long REVERT_NS = 3_000_000_000L;

    /**
     * Integer.MIN_VALUE marks that there is no baseline, so the first tick with a player records
     * values without counting as an XP change.
     */
    private static int lastTotalXp = Integer.MIN_VALUE;
    private static int lastLevel;
    private static float lastProgress;
    private static long xpShownUntil;

    public static void register() {
        // The art slot is drawn right after the vanilla hotbar.
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, class_2960.method_60655("lyricshud", "art_slot"), SongBar::drawSlot);
        HudElementRegistry.replaceElement(VanillaHudElements.INFO_BAR, vanilla -> (graphics, delta) -> {
            if (songBarActive()) {
                drawProgress(graphics);
                drawTitle(graphics);
            } else vanilla.render(graphics, delta);
        });
        // The level number is only suppressed here; drawTitle draws in its place from the info-bar
        // element.
        HudElementRegistry.replaceElement(VanillaHudElements.EXPERIENCE_LEVEL, vanilla -> (graphics, delta) -> {
            if (!songBarActive()) vanilla.render(graphics, delta);
        });
    }

    /** Detects XP changes, which keep the vanilla XP bar shown for REVERT_NS. */
    public static void tick(class_310 mc) {
        class_746 player = mc.field_1724;
        if (player == null) {
            // Resetting the baseline while there is no player keeps the next world's starting XP
            // from looking like a change.
            lastTotalXp = Integer.MIN_VALUE;
            return;
        }
        // Level, total XP and bar progress are all compared; progress uses a 1e-4 tolerance so
        // tiny float differences don't restart the timer.
        if (lastTotalXp != Integer.MIN_VALUE && (player.field_7520 != lastLevel
                || player.field_7495 != lastTotalXp
                || Math.abs(player.field_7510 - lastProgress) > 1e-4f)) {
            xpShownUntil = System.nanoTime() + REVERT_NS;
        }
        lastTotalXp = player.field_7495;
        lastLevel = player.field_7520;
        lastProgress = player.field_7510;
    }

    /** The track to show, or null when the HUD is off, idle, or paused with hideWhenPaused. */
    private static NowPlaying active() {
        LyricsHud hud = LyricsHud.get();
        LyricsHudConfig cfg = hud.config;
        NowPlaying np = hud.nowPlaying();
        if (!cfg.enabled || np == null || hud.idleTooLong()) return null;
        if (!np.playing() && cfg.hideWhenPaused) return null;
        return np;
    }

    private static boolean songBarActive() {
        class_310 mc = class_310.method_1551();
        if (!LyricsHud.get().config.xpSongBar || mc.field_1724 == null || active() == null) return false;
        if (mc.field_1690.field_1842) return false;
        if (mc.field_1724.method_45773() != null) return false;
        // True only after the 3 s window from the last XP change has passed; with xpShownUntil
        // still 0 this holds from the start.
        return System.nanoTime() > xpShownUntil;
    }

    private static void drawProgress(class_332 graphics) {
        NowPlaying np = active();
        if (np == null) return;
        LyricsHud hud = LyricsHud.get();
        // The 182 by 5 bar is centered horizontally, 29 px above the bottom edge.
        int x = (graphics.method_51421() - 182) / 2;
        int y = graphics.method_51443() - 24 - 5;
        graphics.method_52706(class_10799.field_56883, XP_BG, x, y, 182, 5);
        long dur = np.durationMs();
        // Example: 90,000 ms into a 180,000 ms track gives 0.5, so w is 91 px; a duration of zero
        // or less leaves the bar empty.
        float fraction = dur > 0 ? HudRenderer.clamp01((float) hud.smoothedPosition() / dur) : 0f;
        int w = Math.round(fraction * 182);
        // Draws only the left w px of the full 182 px progress sprite, so the fill is cropped
        // rather than stretched.
        if (w > 0) graphics.method_70846(class_10799.field_56883, XP_FG, 182, 5, 0, 0, x, y, w, 5);
    }

    private static void drawTitle(class_332 graphics) {
        NowPlaying np = active();
        if (np == null) return;
        class_327 font = class_310.method_1551().field_1772;
        String s = np.title() != null && !np.title().isBlank() ? np.title() : "♪";
        if (!np.playing()) s = "❚❚ " + s;
        // Titles wider than 170 px are trimmed and end with an ellipsis.
        if (font.method_1727(s) > 170) {
            while (s.length() > 1 && font.method_1727(s + "…") > 170) s = s.substring(0, s.length() - 1);
            // The loop removes one character at a time until the text plus ellipsis fits in 170
            // px, keeping at least one character.
            s = s + "…";
        }
        int x = (graphics.method_51421() - font.method_1727(s)) / 2;
        int y = graphics.method_51443() - 24 - 9 - 2;
        // Four black copies offset by 1 px in each direction form an outline before the colored
        // text is drawn on top.
        graphics.method_51433(font, s, x + 1, y, 0xFF000000, false);
        graphics.method_51433(font, s, x - 1, y, 0xFF000000, false);
        graphics.method_51433(font, s, x, y + 1, 0xFF000000, false);
        graphics.method_51433(font, s, x, y - 1, 0xFF000000, false);
        graphics.method_51433(font, s, x, y, 0xFF80FF20, false);
    }

    private static void drawSlot(class_332 graphics, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        LyricsHud hud = LyricsHud.get();
        if (!hud.config.hotbarArt || mc.field_1724 == null || mc.field_1690.field_1842 || mc.field_1724.method_7325()) return;
        NowPlaying np = active();
        if (np == null) return;

        // tickRenderThread runs every frame with the current track key before textureFor is asked;
        // if no texture comes back, no slot is drawn.
        hud.art.tickRenderThread(np.trackKey());
        class_2960 tex = hud.art.textureFor(np.trackKey());
        if (tex == null) return;

        int cx = graphics.method_51421() / 2;
        int y = graphics.method_51443() - 23;
        boolean rightHanded = mc.field_1690.method_42552().method_41753() == class_1306.field_6183;
        int x;
        if (rightHanded) {
            // Right-handed: the slot sits just right of the 182 px hotbar; e.g. GUI width 480
            // gives cx 240, the slot at 331 and the art at 341.
            x = cx + 91;
            graphics.method_52706(class_10799.field_56883, SLOT_RIGHT, x, y, 29, 24);
            x += 10;
        } else {
            x = cx - 91 - 29;
            graphics.method_52706(class_10799.field_56883, SLOT_LEFT, x, y, 29, 24);
            x += 3;
        }
        int iy = y + 4;

        float age = (System.nanoTime() - hud.art.changedAtNanos()) / 1e9f;
        // The pop scale runs from 0 to 1 over 0.35 s after the art changes, shaped by easeOutBack.
        float pop = HudRenderer.easeOutBack(HudRenderer.clamp01(age / 0.35f));
        // Grey tint while paused.
        int tint = np.playing() ? 0xFFFFFFFF : 0xFF7A7A7A;

        Matrix3x2fStack pose = graphics.method_51448();
        pose.pushMatrix();
        // Translating to the icon center and drawing at -8,-8 makes the scale grow from the
        // center; push and pop keep the transform out of later draws.
        pose.translate(x + 8, iy + 8);
        pose.scale(pop, pop);
        graphics.method_25291(class_10799.field_56883, tex, -8, -8, 0, 0, 16, 16, 16, 16, tint);
        pose.popMatrix();
    }

    private SongBar() {}
}
