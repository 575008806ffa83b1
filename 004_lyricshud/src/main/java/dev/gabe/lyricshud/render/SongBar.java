/*
 * Replaces the vanilla experience bar and level layers with a song-progress bar and title while
 * music is active, and separately draws album art in an offhand-style slot. tick watches the
 * player's experience each call and pushes xpShownUntil three seconds ahead on any change. Until
 * that deadline, songBarActive is false and the vanilla layers render normally. onLayerPre cancels
 * both layers when active but draws only for the bar layer, so the level digit simply disappears.
 * drawSlot does not depend on the XP deadline.
 */
package dev.gabe.lyricshud.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.LyricsHudClient;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.media.NowPlaying;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * "Song bar in the XP bar slot": hides the vanilla level digit and turns the experience bar
 * into a song-progress bar with the now-playing title centered above it. Vanilla XP comes
 * back for a few seconds whenever the player's experience changes.
 *
 * All rendering is wrapped in guards — this replaces vanilla layers, so a bug here has to
 * degrade to "render nothing custom" rather than "break the hotbar."
 */
public final class SongBar {

    // Same sprites as vanilla's hotbar offhand slot — we reuse them as our backing so we
    // don't need a custom texture.
    private static final ResourceLocation SLOT_LEFT =
            ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final ResourceLocation SLOT_RIGHT =
            ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_right");

    private static final ResourceLocation XP_BG =
            ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation XP_FG =
            ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");

    // How long vanilla's XP bar stays visible after any change to the player's experience.
    private static final long REVERT_NS = 3_000_000_000L;

    /**
     * Integer.MIN_VALUE means there is no baseline yet, so the first tick with a player only
     * records values and never triggers the vanilla display.
     */
    private static int lastTotalXp = Integer.MIN_VALUE;
    private static int lastLevel;
    private static float lastProgress;
    /**
     * Holds a System.nanoTime deadline and starts at 0, so the song bar can show immediately.
     */
    private static long xpShownUntil;

    /** Cancel the XP bar and level layers and draw the song bar's progress + title in their place. */
    public static void onLayerPre(RenderGuiLayerEvent.Pre e) {
        ResourceLocation name = e.getName();
        boolean bar = name.equals(VanillaGuiLayers.EXPERIENCE_BAR);
        // Only the two XP layers are handled; every other layer passes through untouched.
        if (!bar && !name.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)) return;
        try {
            if (!songBarActive()) return;
            // Both layers are cancelled, but drawing happens only in the bar branch, so the level
            // number vanishes instead of being drawn twice.
            e.setCanceled(true);
            if (bar) {
                GuiGraphics g = e.getGuiGraphics();
                drawProgress(g);
                drawTitle(g);
            }
        } catch (Throwable t) {
            // If the throw comes after cancelling, that vanilla layer stays hidden for this frame.
            LyricsHudClient.logOnce(t);
        }
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) {
            // Resets the sentinel so a later player is not compared with the previous one's
            // values.
            lastTotalXp = Integer.MIN_VALUE;
            return;
        }
        // A change in total, level or progress beyond 1e-4, which ignores float noise, restarts
        // the 3 s window.
        if (lastTotalXp != Integer.MIN_VALUE
                && (p.totalExperience != lastTotalXp
                    || p.experienceLevel != lastLevel
                    || Math.abs(p.experienceProgress - lastProgress) > 1e-4f)) {
            xpShownUntil = System.nanoTime() + REVERT_NS;
        }
        lastTotalXp = p.totalExperience;
        lastLevel = p.experienceLevel;
        lastProgress = p.experienceProgress;
    }

    /** Now playing, if the song bar should be on screen. */
    private static NowPlaying active() {
        LyricsHud hud = LyricsHud.get();
        LyricsHudConfig cfg = hud.config;
        NowPlaying np = hud.nowPlaying();
        // Returns null when disabled, with nothing playing, or after idling too long, and hides
        // paused tracks only when hideWhenPaused is set.
        if (!cfg.enabled || np == null || hud.idleTooLong()) return null;
        if (!np.playing() && cfg.hideWhenPaused) return null;
        return np;
    }

    /**
     * Does the song bar take the slot? Only when enabled and something is playing, no jump
     * bar is shown, the game mode has experience, and the XP hasn't changed recently.
     */
    private static boolean songBarActive() {
        Minecraft mc = Minecraft.getInstance();
        if (!LyricsHud.get().config.xpSongBar || mc.player == null || mc.gameMode == null || mc.options.hideGui) return false;
        if (active() == null) return false;
        if (mc.player.jumpableVehicle() != null) return false;
        if (!mc.gameMode.hasExperience()) return false;
        // Strictly after the deadline; the initial 0 lets this hold from the start.
        return System.nanoTime() > xpShownUntil;
    }

    /** Draw the progress bar at vanilla's position, filled by playback position. */
    private static void drawProgress(GuiGraphics g) {
        NowPlaying np = active();
        if (np == null) return;
        LyricsHud hud = LyricsHud.get();
        // Centres the 182 px vanilla bar width; guiWidth 320 gives x = 69.
        int x = (g.guiWidth() - 182) / 2;
        int y = g.guiHeight() - 24 - 5; // matches vanilla's experienceBarY
        g.blitSprite(XP_BG, x, y, 182, 5);
        long dur = np.durationMs();
        // Divides the smoothed position by the duration and clamps it to [0,1], and a zero or
        // unknown duration shows an empty bar; 90000 of 180000 ms gives 0.5, so w = 91.
        float f = dur > 0 ? HudRenderer.clamp01((float) hud.smoothedPosition() / dur) : 0f;
        int w = Math.round(f * 182);
        // Draws only the left w pixels of the 182×5 sprite, so the fill is cropped rather than
        // stretched.
        if (w > 0) g.blitSprite(XP_FG, 182, 5, 0, 0, x, y, w, 5);
    }

    /** Centered title above the bar. */
    private static void drawTitle(GuiGraphics g) {
        NowPlaying np = active();
        if (np == null) return;
        Font font = Minecraft.getInstance().font;
        // A null or blank title falls back to a note glyph, and the pause prefix is added before
        // trimming so it counts toward the width limit.
        String s = np.title() != null && !np.title().isBlank() ? np.title() : "♪";
        if (!np.playing()) s = "❚❚ " + s;
        // Removes characters until the text plus the ellipsis fits in 170 px, always keeping at
        // least one character.
        if (font.width(s) > 170) {
            while (s.length() > 1 && font.width(s + "…") > 170) s = s.substring(0, s.length() - 1);
            s = s + "…";
        }
        int x = (g.guiWidth() - font.width(s)) / 2;
        // Just above the bar.
        int y = g.guiHeight() - 24 - 9 - 2;
        // These four one-pixel offsets in black form an outline behind the green text.
        g.drawString(font, s, x + 1, y, 0xFF000000, false);
        g.drawString(font, s, x - 1, y, 0xFF000000, false);
        g.drawString(font, s, x, y + 1, 0xFF000000, false);
        g.drawString(font, s, x, y - 1, 0xFF000000, false);
        // Vanilla XP-level green.
        g.drawString(font, s, x, y, 0xFF80FF20, false);
    }

    /** Album art in an offhand-style slot beside the hotbar, on the main hand's opposite side. */
    public static void drawSlot(GuiGraphics g, DeltaTracker delta) {
        try {
            Minecraft mc = Minecraft.getInstance();
            LyricsHud hud = LyricsHud.get();
            if (!hud.config.hotbarArt || mc.player == null || mc.options.hideGui || mc.player.isSpectator()) {
                return;
            }
            NowPlaying np = active();
            if (np == null) return;
            // The art is advanced for the current track, and its texture is used only when its key
            // matches the track, so art from the previous track is never shown.
            hud.art.tickRenderThread(np.trackKey());
            ResourceLocation tex = hud.art.texture();
            if (tex == null || !hud.art.currentKey().equals(np.trackKey())) return;

            int cx = g.guiWidth() / 2;
            int y = g.guiHeight() - 23; // same y as vanilla's offhand slot
            boolean rightHanded = mc.options.mainHand().get() == HumanoidArm.RIGHT;

            // Slot sprite just outside the 182-wide hotbar, then x moves to the icon's left edge.
            int x;
            // On the right, the slot starts at the hotbar's right edge with the icon 10 px in; on
            // the left, it ends at the left edge with the icon 3 px in. With cx 160, the right
            // slot is at 251 and the icon at 261.
            if (rightHanded) {
                x = cx + 91;
                g.blitSprite(SLOT_RIGHT, x, y, 29, 24);
                x += 10;
            } else {
                x = cx - 91 - 29;
                g.blitSprite(SLOT_LEFT, x, y, 29, 24);
                x += 3;
            }
            int iy = y + 4; // (24 - 16) / 2

            // Counts seconds since the art changed, and the pop scale runs through easeOutBack
            // over the first 0.35 s.
            float age = (System.nanoTime() - hud.art.changedAtNanos()) / 1_000_000_000f;
            float pop = HudRenderer.easeOutBack(HudRenderer.clamp01(age / 0.35f));

            // Dimmed when paused.
            int tint = np.playing() ? 0xFFFFFFFF : 0xFF7A7A7A;

            PoseStack pose = g.pose();
            pose.pushPose();
            // Translates to the icon centre so scaling grows from the middle, then draws at −8,−8;
            // push and pop keep the pose change local.
            pose.translate(x + 8, iy + 8, 0);
            pose.scale(pop, pop, 1f);
            HudRenderer.blitTinted(g, tex, -8, -8, 16, 16, tint);
            pose.popPose();
        } catch (Throwable t) {
            LyricsHudClient.logOnce(t);
        }
    }

    private SongBar() {}
}
