/*
 * Takes over the vanilla experience bar and level number to show song progress and title, and adds
 * an artwork slot beside the hotbar. register hooks three HUD elements, and each one re-checks
 * songBarActive on every frame. That check reads the config, the player, the current track from
 * active(), and a deadline that tick sets when the player's XP changes. tick must therefore run
 * every client tick for the vanilla bar to come back for three seconds after an XP change. The
 * static fields carry the last seen XP state from one tick to the next.
 */
package dev.gabe.lyricshud.render;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.media.NowPlaying;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix3x2fStack;

/**
 * Now-playing rendered through the XP bar's own widgets: the progress
 * bar uses the vanilla XP sprites, the title is centred where the level
 * number goes, and the artwork sits in an offhand-style slot. Vanilla
 * rendering is used again whenever the song bar is not active.
 */
public final class SongBar {
    private static final Identifier SLOT_LEFT = Identifier.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final Identifier SLOT_RIGHT = Identifier.withDefaultNamespace("hud/hotbar_offhand_right");
    private static final Identifier XP_BG = Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier XP_FG = Identifier.withDefaultNamespace("hud/experience_bar_progress");

    // How long the vanilla XP bar and level are shown again after an XP change.
    private static final long REVERT_NS = 3_000_000_000L;

    /**
     * Integer.MIN_VALUE means no earlier sample. The first tick after the player appears only
     * records values and does not start the reveal.
     */
    private static int lastTotalXp = Integer.MIN_VALUE;
    private static int lastLevel;
    private static float lastProgress;
    /**
     * Deadline in System.nanoTime() units, written only by tick and compared in songBarActive.
     */
    private static long xpShownUntil; // nanoTime

    private SongBar() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                Identifier.fromNamespaceAndPath("lyricshud", "art_slot"), SongBar::drawSlot);
        // vanilla is the replaced element. Delegating to it keeps normal rendering whenever the
        // song bar is not active.
        HudElementRegistry.replaceElement(VanillaHudElements.INFO_BAR, vanilla -> (g, delta) -> {
            if (songBarActive()) {
                drawProgress(g);
                drawTitle(g);
            } else {
                vanilla.extractRenderState(g, delta);
            }
        });
        HudElementRegistry.replaceElement(VanillaHudElements.EXPERIENCE_LEVEL, vanilla -> (g, delta) -> {
            if (!songBarActive()) vanilla.extractRenderState(g, delta);
            // else: draw nothing. The song title takes this slot.
        });
    }

    /**
     * Called per tick to detect XP changes, so the vanilla XP bar can be
     * shown for a while after one.
     */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Resetting when there is no player stops a rejoin from being compared with XP values left
        // over from before.
        if (p == null) { lastTotalXp = Integer.MIN_VALUE; return; }
        // "just changed" = total xp, level, or progress within the level
        // changed. Progress is a float, so tiny differences are ignored.
        if (lastTotalXp != Integer.MIN_VALUE &&
                (p.totalExperience != lastTotalXp || p.experienceLevel != lastLevel ||
                 Math.abs(p.experienceProgress - lastProgress) > 0.0001f)) {
            // Each change pushes the deadline to three seconds from now, so a run of XP changes
            // keeps the vanilla bar visible until three seconds after the last one.
            xpShownUntil = System.nanoTime() + REVERT_NS;
        }
        lastTotalXp = p.totalExperience;
        lastLevel = p.experienceLevel;
        lastProgress = p.experienceProgress;
    }

    private static NowPlaying active() {
        LyricsHud hud = LyricsHud.get();
        LyricsHudConfig c = hud.config;
        NowPlaying np = hud.nowPlaying();
        // Hidden when disabled, nothing is playing, idle too long, or
        // paused with hideWhenPaused set.
        if (!c.enabled || np == null || hud.idleTooLong()) return null;
        // A paused track still counts as active unless hideWhenPaused is set. drawTitle and
        // drawSlot then mark it as paused.
        if (!np.playing() && c.hideWhenPaused) return null;
        return np;
    }

    /**
     * Whether the xp slot is currently owned by the song bar.
     */
    private static boolean songBarActive() {
        var mc = Minecraft.getInstance();
        if (!LyricsHud.get().config.xpSongBar || mc.player == null || active() == null) return false;
        if (mc.gui.hud.isHidden()) return false;

        // When the player is on a jumpable vehicle, or inside the XP reveal window, the slot goes
        // back to vanilla.
        return mc.player.jumpableVehicle() == null && System.nanoTime() > xpShownUntil;
    }

    /**
     * Song progress drawn with the vanilla XP bar sprites.
     */
    private static void drawProgress(GuiGraphicsExtractor g) {
        NowPlaying np = active();
        if (np == null) return;
        LyricsHud hud = LyricsHud.get();
        int w = 182, h = 5;
        int x = (g.guiWidth() - w) / 2;
        // Puts the bar's top at guiHeight - 29, so it spans the 5 rows just above the bottom 24
        // pixels.
        int y = g.guiHeight() - 24 - h;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, x, y, w, h);
        long dur = np.durationMs();
        // A duration of zero or less draws an empty bar instead of dividing by zero. For example,
        // 45000 ms into a 180000 ms track gives f = 0.25 and fill = round(45.5) = 46 of 182
        // pixels.
        float f = dur > 0 ? HudRenderer.clamp01((float) hud.smoothedPosition() / dur) : 0f;
        int fill = Math.round(f * w);
        // This overload takes the sprite's full size (182x5) and draws only its leftmost fill
        // columns, which crops the progress sprite instead of stretching it.
        if (fill > 0) g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_FG, w, h, 0, 0, x, y, fill, h);
    }

    /**
     * Title, centred above the bar.
     */
    private static void drawTitle(GuiGraphicsExtractor g) {
        NowPlaying np = active();
        if (np == null) return;
        Font font = Minecraft.getInstance().font;
        // A null or blank title falls back to a single fixed glyph, so the slot is never empty.
        String s = np.title() != null && !np.title().isBlank() ? np.title() : "\u266a";
        if (!np.playing()) s = "\u275a\u275a " + s;
        int maxW = 170; // max title width
        if (font.width(s) > maxW) {
            while (s.length() > 1 && font.width(s + "\u2026") > maxW) s = s.substring(0, s.length() - 1);
            s = s + "\u2026";
        }
        // Centres on the width after truncation, so a shortened title is still centred.
        int x = (g.guiWidth() - font.width(s)) / 2;
        // Puts the text at guiHeight - 35, six pixels above the bar's top.
        int y = g.guiHeight() - 24 - 9 - 2;
        // black outline around the text
        int black = 0xFF000000;
        // The four copies shifted by one pixel come first so that the coloured pass drawn last
        // covers their middle, leaving only an outline.
        g.text(font, s, x + 1, y, black, false);
        g.text(font, s, x - 1, y, black, false);
        g.text(font, s, x, y + 1, black, false);
        g.text(font, s, x, y - 1, black, false);
        g.text(font, s, x, y, 0xFF80FF20, false); // xp green
    }

    private static void drawSlot(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        LyricsHud hud = LyricsHud.get();
        if (!hud.config.hotbarArt || mc.player == null) return;
        if (mc.gui.hud.isHidden() || mc.player.isSpectator()) return;
        NowPlaying np = active();
        if (np == null) return;

        // The art cache is updated with the current track key before the lookup. Until a texture
        // exists, the whole slot, frame included, is skipped.
        hud.art.tickRenderThread(np.trackKey());
        Identifier tex = hud.art.textureFor(np.trackKey());
        if (tex == null) return;

        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() - 23;
        int x;
        // Slot beside the hotbar on the main-hand side.
        boolean rightHanded = mc.options.mainHand().get() == HumanoidArm.RIGHT;
        if (rightHanded) {
            // ±91 is half the 182-pixel hotbar, so the 29-pixel slot sits against its right edge
            // or ends at its left edge. The inner offset (10 or 3) then places the 16-pixel icon
            // inside the chosen sprite.
            x = cx + 91;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_RIGHT, x, y, 29, 24);
            x += 10;
        } else {
            x = cx - 91 - 29;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_LEFT, x, y, 29, 24);
            x += 3;
        }
        int iy = y + 4;

        // pop-in animation after the artwork changes
        float age = (System.nanoTime() - hud.art.changedAtNanos()) / 1_000_000_000f;
        // The animation lasts 0.35 seconds after the art changes. For example, at 0.175 seconds
        // easeOutBack receives 0.5, and from 0.35 seconds on it receives 1.
        float pop = HudRenderer.easeOutBack(HudRenderer.clamp01(age / 0.35f));

        // gray when paused
        int tint = np.playing() ? 0xFFFFFFFF : 0xFF7A7A7A;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating to the icon's centre before scaling makes it grow from its middle, and the
        // blit at (-8, -8) draws the 16x16 texture around that point. Push and pop keep the
        // transform from reaching later HUD elements.
        pose.translate(x + 8, iy + 8);
        pose.scale(pop, pop);

        g.blit(RenderPipelines.GUI_TEXTURED, tex, -8, -8, 0f, 0f, 16, 16, 16, 16, tint);
        pose.popMatrix();
    }
}
