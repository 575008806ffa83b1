/*
 * Draws a now-playing panel and a block of animated lyrics onto the GUI each frame, fading both in
 * and out and animating track, cover and line changes. render is the per-frame entry point. It
 * measures dt from nanoTime and eases visibility toward a target. It notes track changes, then
 * hands off to drawPanel and drawLyrics, wrapping the lyrics in a chat-avoidance translation. Each
 * draw method writes its on-screen bounds into panelRect or lyricsRect, and updateChatAvoidance
 * reads lyricsRect as left by the previous frame. All animation clocks are nanoTime stamps
 * compared with the same per-frame now value, so every timed effect is measured from one shared
 * instant per frame.
 */
package dev.gabe.lyricshud.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.art.CoverArt;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.LyricLine;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.media.NowPlaying;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the now-playing panel and animated lyrics with plain GuiGraphics drawing.
 *
 * Animations run in "time since the relevant event" space, read from monotonic
 * nanoTime. Per-frame dt is clamped to 0.1s.
 */
public final class HudRenderer {

    // Bounding rects (gui px) of what was last drawn.
    public final float[] panelRect  = new float[4];
    /**
     * Both arrays hold x, y, width and height in gui pixels. A width of 0 marks the element as not
     * drawn this frame, and updateChatAvoidance treats that as nothing to avoid.
     */
    public final float[] lyricsRect = new float[4];

    // ---- persistent animation state ----
    private int lastIndex = Integer.MIN_VALUE;
    /**
     * nanoTime of the last change in the resolved line index; drawLyrics turns the time since then
     * into the line transition progress tr.
     */
    private long lineChangedAt;
    private String lastTrack = "";
    /**
     * nanoTime of the last trackKey change; drawPanel slides and fades the panel in over 450 ms
     * from this point.
     */
    private long trackChangedAt;
    /**
     * Eased linearly toward 0 or 1 in render; the drawing code uses easeOutCubic of this value,
     * not the raw value.
     */
    private float visibility; // 0..1 hide/show blend
    /**
     * Applied as a pose translation around drawLyrics; lyricsRect itself is stored without it, so
     * avoidance always measures the un-shifted position and cannot chase its own offset.
     */
    private float chatOffX, chatOffY; // eased nudge that slides lyrics out from under chat
    /**
     * Compared by reference, not equals, so any newly delivered Lyrics object restarts the 600 ms
     * arrival fade even if its content matches.
     */
    private Lyrics lastLyrics;
    private long lyricsArrivedAt;

    /**
     * Decide where the lyrics block should sit this frame given chat state. Prefers
     * lifting the block above the chat text; if that would push it off the top,
     * shifts it sideways instead so it never sits on a line of chat. Eased.
     */
    private void updateChatAvoidance(boolean preview, int sw, int sh, float dt) {
        // Targets stay zero when chat is hidden or does not overlap, so the eased offsets below
        // drift back to the home position.
        float tx = 0f, ty = 0f;
        // Preview never avoids chat, so the block stays where the user is placing it.
        float[] chat = preview ? null : ChatTracker.visibleRect(sw, sh);
        // lyricsRect here is last frame's layout; a width of 0 means lyrics were not drawn, and
        // then there is nothing to move.
        if (chat != null && lyricsRect[2] > 0f) {
            float x0 = lyricsRect[0], x1 = x0 + lyricsRect[2];
            // The block is padded 8 px above and below before testing, so chat that comes near but
            // does not touch still counts as overlapping.
            float y0 = lyricsRect[1] - 8f, y1 = lyricsRect[1] + lyricsRect[3] + 8f;
            // Axis-aligned overlap test with chat read as left, top, right, bottom.
            boolean overlap = x0 < chat[2] && x1 > chat[0] && y0 < chat[3] && y1 > chat[1];
            if (overlap) {
                // lift is negative when moving up: it puts the padded bottom 2 px above the chat
                // top. For example, chat top 150 and padded bottom 170 give lift = -22.
                float lift = chat[1] - 2f - y1;          // shift vertically to clear above
                // Lifting is only acceptable if the padded top stays at least 4 px from the screen
                // top.
                boolean liftOk = y0 + lift >= 4f;
                // nudge moves the block's left edge to 6 px right of chat's right edge, and it is
                // only allowed if the right edge then stays within 2 px of the screen width.
                float nudge = (chat[2] + 6f) - x0;        // or sideways to clear beside
                boolean nudgeOk = x1 + nudge <= sw - 2;
                // Lift wins when it fits and either the nudge does not fit or the lift distance is
                // no larger. With lift -22 and nudge 30, 22 <= 30, so the block goes up. If
                // neither fits, the block is lifted only as far as keeps its top at 4 px, and it
                // may still cover chat.
                if (liftOk && (!nudgeOk || -lift <= nudge)) ty = lift;
                else if (nudgeOk) tx = nudge;
                else ty = Math.max(lift, 4f - y0);        // last resort: lift and clip
            }
        }
        // Exponential approach. At 60 fps dt is about 0.0167, so k is about 0.117 and each frame
        // closes roughly 12% of the gap. At the 0.1 s dt cap, k is 0.7.
        float k = Math.min(1f, dt * 7f); // ease in/out so chat changes don't snap
        chatOffX += (tx - chatOffX) * k;
        chatOffY += (ty - chatOffY) * k;
        // Without this snap the offset would keep shrinking toward zero and never reach it; the
        // snap only happens when the target is zero, so a live avoidance target is never cut
        // short.
        if (Math.abs(chatOffX) < 0.05f && tx == 0) chatOffX = 0;
        if (Math.abs(chatOffY) < 0.05f && ty == 0) chatOffY = 0;
    }

    /** Live chat-avoidance vertical offset. */
    public float chatOffsetY() { return chatOffY; }
    /**
     * Set when the object is constructed, so the first frame's dt covers the time since then and
     * is clamped by render to 0.1 s.
     */
    private long lastFrame = System.nanoTime();

    // ================= helpers =================

    static float clamp01(float v) { return v < 0 ? 0 : Math.min(1f, v); }

    /**
     * Computes 1 - (1 - t)^3: fast start, soft landing. For example, t = 0.5 gives 0.875.
     */
    static float easeOutCubic(float t) {
        t = clamp01(t);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /**
     * Starts at 0 and ends at 1 but overshoots on the way, peaking near 1.10 around t ≈ 0.58. This
     * overshoot produces the bounce in the cover flip and the POP scale.
     */
    static float easeOutBack(float t) {
        t = clamp01(t);
        final float c1 = 1.70158f, c3 = c1 + 1f;
        return 1f + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }

    /**
     * Replaces the top byte with the rounded alpha and keeps the low 24 bits. For example, a = 0.5
     * gives 128 (0x80); a is clamped first, so the alpha byte stays within 0..255.
     */
    static int withAlpha(int rgb, float a) {
        int al = Math.round(clamp01(a) * 255f);
        return (al << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Interpolates each RGB channel with truncation toward zero and drops alpha entirely, so the
     * result has alpha 0 and callers must pass it through withAlpha before drawing.
     */
    static int lerpColor(int a, int b, float t) {
        t = clamp01(t);
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return (((int) (ar + (br - ar) * t)) << 16) | (((int) (ag + (bg - ag) * t)) << 8) | ((int) (ab + (bb - ab) * t));
    }

    /** Filled rounded rect (2px corner cut). argb alpha carries opacity. */
    static void roundRect(GuiGraphics g, int x, int y, int w, int h, int argb) {
        // Degenerate sizes of 2 px or less and fully transparent colours draw nothing.
        if (w <= 2 || h <= 2 || (argb >>> 24) == 0) return;
        // A full-height centre band, then two side strips inset 2 px top and bottom. This leaves a
        // 2×2 notch at each corner, which the four single pixels below half-fill to round it.
        g.fill(x + 2, y, x + w - 2, y + h, argb);
        g.fill(x, y + 2, x + 2, y + h - 2, argb);
        g.fill(x + w - 2, y + 2, x + w, y + h - 2, argb);
        g.fill(x + 1, y + 1, x + 2, y + 2, argb);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, argb);
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, argb);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, argb);
    }

    /** Tinted blit (used for the cover art). */
    static void blitTinted(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int argb) {
        // Flushes already-batched geometry so the blend state and shader colour set next do not
        // apply to earlier draws.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour multiplies the texture, so the tint's RGB and alpha scale every texel;
        // drawPanel passes white at panel alpha to fade the cover.
        g.setColor(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
        // UV origin 0,0 with texture size equal to the drawn size samples the whole image exactly
        // once.
        g.blit(tex, x, y, 0f, 0f, w, h, w, h);
        // The colour reset and blend disable must follow the blit, or later GUI draws would
        // inherit the tint.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** Cheap multi-layer soft shadow. */
    static void softShadow(GuiGraphics g, int x, int y, int w, int h, float alpha) {
        // Draws four rings from widest to narrowest, each at 10% of alpha and shifted 2 px down.
        // Where rings overlap, the shadow darkens toward the card.
        for (int i = 4; i >= 1; i--) roundRect(g, x - i, y - i + 2, w + i * 2, h + i * 2, withAlpha(0x000000, alpha * 0.10f));
    }

    /** Draw a string at (x,y) scaled by `scale`; skipped when nearly transparent. */
    private void text(GuiGraphics g, Font f, String s, float x, float y, float scale, int argb, boolean shadow) {
        // Alpha below 6 of 255 is treated as invisible, which avoids pose pushes for fully faded
        // text.
        if ((argb >>> 24) < 6) return;
        PoseStack p = g.pose();
        p.pushPose();
        // Translating before scaling keeps (x, y) in unscaled gui pixels while the glyphs grow
        // from that corner.
        p.translate(x, y, 0);
        p.scale(scale, scale, 1f);
        g.drawString(f, s, 0, 0, argb, shadow);
        p.popPose();
    }

    /**
     * Fakes an outline by drawing four black copies offset left, right, up and down, whose alpha
     * is the text alpha times outlineAlpha, then the real text on top. The offset is 0.6 × scale,
     * never below 0.5 px.
     */
    private void outlined(GuiGraphics g, Font f, String s, float x, float y, float scale, int argb, float outlineAlpha) {
        float a = (argb >>> 24) / 255f;
        if (a < 0.03f) return;
        int o = withAlpha(0x000000, a * outlineAlpha);
        float d = Math.max(0.5f, scale * 0.6f);
        text(g, f, s, x - d, y, scale, o, false);
        text(g, f, s, x + d, y, scale, o, false);
        text(g, f, s, x, y - d, scale, o, false);
        text(g, f, s, x, y + d, scale, o, false);
        text(g, f, s, x, y, scale, argb, false); // top layer: default shadow off
    }

    /**
     * Formats minutes and zero-padded seconds. For example, 125000 ms gives "2:05"; negative input
     * clamps to "0:00", and minutes are not wrapped into hours.
     */
    private static String fmt(long ms) {
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    // ================= main =================

    public void render(GuiGraphics g, boolean preview, boolean wantVisible) {
        LyricsHud hud = LyricsHud.get();
        LyricsHudConfig cfg = hud.config;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        long now = System.nanoTime();
        // The 0.1 s cap stops a stall or pause from making every eased value jump to its end in
        // one frame.
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        NowPlaying np = hud.nowPlaying();
        boolean sample = false;
        // In preview with nothing playing, the sample track is used, and sample then switches art,
        // accent, position and lyrics to their sample sources.
        if (np == null && preview) { np = LyricsHud.SAMPLE_TRACK; sample = true; }

        // Preview forces full visibility, whatever wantVisible says.
        float target = (wantVisible && np != null) ? 1f : 0f;
        if (preview) target = 1f;
        // Eases toward the target at rate 6 per second, then snaps once within 0.01 so it ends
        // exactly at 0 or 1.
        visibility += (target - visibility) * Math.min(1f, dt * 6f);
        if (Math.abs(target - visibility) < 0.01f) visibility = target;
        // Returning here leaves panelRect and lyricsRect holding the last drawn values.
        if (visibility <= 0.01f || np == null) return;

        float vis = easeOutCubic(visibility);
        String trackKey = np.trackKey();
        // A new track restarts the panel entrance and resets lastIndex, so the first lyric line of
        // the new track animates in.
        if (!trackKey.equals(lastTrack)) {
            lastTrack = trackKey;
            trackChangedAt = now;
            lastIndex = Integer.MIN_VALUE;
        }
        hud.art.tickRenderThread(sample ? null : trackKey);

        // Accent comes from the cover art unless disabled or showing the sample.
        int accent = cfg.useAccent ? (sample ? 0xFF8AB4FF : hud.art.accent()) : 0xFF8AB4FF;
        long pos = sample ? LyricsHud.samplePosition() : hud.smoothedPosition();
        Lyrics lyrics = sample ? LyricsHud.SAMPLE_LYRICS : hud.lyrics();
        // The per-song sync offset shifts only lyric timing; the progress bar and time labels keep
        // using pos.
        long lyricPos = pos + (sample ? 0 : cfg.offsetFor(LyricsHud.songKey(np)));
        int sw = g.guiWidth(), sh = g.guiHeight();

        // In world mode the panel is only drawn in preview; otherwise its rect is zeroed.
        if (cfg.showPanel && (!cfg.worldMode || preview)) {
            drawPanel(g, font, cfg, np, pos, lyrics, accent, vis, now, sw, sh, sample);
        } else {
            panelRect[2] = 0;
        }
        // In world mode, lyrics appear on the HUD only in preview or when WorldLyrics.hudFallback
        // is set.
        if (cfg.showLyrics && (!cfg.worldMode || preview || WorldLyrics.hudFallback)) {
            // Called before drawing, so avoidance uses the previous frame's lyricsRect.
            updateChatAvoidance(preview, sw, sh, dt);
            PoseStack cp = g.pose();
            cp.pushPose();
            cp.translate(chatOffX, chatOffY, 0);
            drawLyrics(g, font, cfg, np, lyrics, lyricPos, accent, vis, now, sw, sh, sample);
            cp.popPose();
        } else {
            lyricsRect[2] = 0;
        }
    }

    // ================= panel =================

    private void drawPanel(GuiGraphics g, Font font, LyricsHudConfig cfg, NowPlaying np, long pos, Lyrics lyrics,
            int accent, float vis, long now, int sw, int sh, boolean sample) {
        LyricsHud hud = LyricsHud.get();
        float s = cfg.panelScale;
        // Cover art is a fixed 40 px square, or nothing when art is hidden.
        int art = cfg.showArt ? 40 : 0;
        int pad = 5;
        int textW = 130;
        // With art and all rows on, w = 10 + 40 + 6 + 130 = 186. h = 10 + max(40, 10 + 10 + 12 + 2
        // = 34) = 50, so the art sets the height.
        int w = pad * 2 + art + (art > 0 ? 6 : 0) + textW;
        int h = pad * 2 + Math.max(art, (cfg.showTitle ? 10 : 0) + (cfg.showArtist ? 10 : 0)
                + (cfg.showProgress ? 12 : 0) + 2);

        // panelX and panelY are fractions of the screen, clamped so the scaled panel keeps a 2 px
        // margin on every side.
        float px = Math.max(2, Math.min(cfg.panelX * sw, sw - w * s - 2));
        float py = Math.max(2, Math.min(cfg.panelY * sh, sh - h * s - 2));
        panelRect[0] = px; panelRect[1] = py; panelRect[2] = w * s; panelRect[3] = h * s;

        // Slide + fade in when the track changes.
        float tIn = easeOutCubic((now - trackChangedAt) / 450_000_000f);
        // The panel slides in 30 px from whichever side its centre is nearer; the slide is applied
        // before scaling, so it is in gui pixels.
        boolean fromLeft = (px + w * s / 2f) < (sw / 2f);
        float slide = (1f - tIn) * 30f * (fromLeft ? -1 : 1);
        // Alpha starts at 25% and reaches full over the 450 ms entrance, always multiplied by the
        // eased visibility.
        float a = vis * (0.25f + 0.75f * tIn);

        PoseStack p = g.pose();
        p.pushPose();
        p.translate(px + slide, py, 0);
        p.scale(s, s, 1f);

        LyricsHudConfig.Theme theme = cfg.theme;
        boolean noBox = theme == LyricsHudConfig.Theme.MINIMAL || theme == LyricsHudConfig.Theme.BIG_CENTER;
        // Minimal/Big centre ghost the panel to just text; they get a faint card
        // only if the opacity slider is raised above the floor.
        float bgA = cfg.opacity * a;
        // Boxless themes draw no card unless opacity exceeds 0.05.
        boolean draw = !noBox || cfg.opacity > 0.05f;
        if (draw) {
            // Boxed themes keep at least 35% card alpha even when the opacity slider is at zero.
            float panelA = Math.max(bgA, noBox ? 0f : a * 0.35f);
            softShadow(g, 0, 0, w, h, panelA);
            roundRect(g, 0, 0, w, h, withAlpha(0x0E0F14, panelA));
            // The accent sheen fades from 16% to nothing over the top half of the card.
            g.fillGradient(2, 1, w - 2, h / 2, withAlpha(accent, 0.16f * panelA), withAlpha(accent, 0.0f));
            // A 1 px accent bar down the left edge, inset 3 px top and bottom.
            g.fill(0, 3, 1, h - 3, withAlpha(accent, 0.9f * a));
        }

        int tx = pad;
        // art with a one-time horizontal-flip reveal on new covers
        if (art > 0) {
            ResourceLocation tex = sample || !np.trackKey().equals(hud.art.currentKey()) ? null : hud.art.texture();
            // The flip runs over 380 ms from the art's change time with overshoot. The x-scale is
            // floored at 0.02 so the pose never becomes a zero scale at the start.
            float flip = easeOutBack((now - hud.art.changedAtNanos()) / 380_000_000f);
            if (tex != null) {
                p.pushPose();
                // Translate to the art centre, squash horizontally, then translate back so the
                // flip pivots on its centre. The last scale then maps the 128 px texture onto the
                // 40 px slot.
                p.translate(pad + art / 2f, pad + art / 2f, 0);
                p.scale(Math.max(0.02f, flip), 1f, 1f);
                p.translate(-art / 2f, -art / 2f, 0);
                p.scale(art / (float) CoverArt.SIZE, art / (float) CoverArt.SIZE, 1f);
                blitTinted(g, tex, 0, 0, CoverArt.SIZE, CoverArt.SIZE, withAlpha(0xFFFFFF, a));
                p.popPose();
            } else {
                // With no texture (sample, or none loaded for this song), an accent-to-darkened-accent gradient
                // with a note glyph stands in.
                g.fillGradient(pad, pad, pad + art, pad + art, withAlpha(accent, 0.85f * a), withAlpha(lerpColor(accent, 0x000000, 0.6f), 0.85f * a));
                text(g, font, "♫", pad + art / 2f - 6f, pad + art / 2f - 7f, 2f, withAlpha(0xFFFFFF, 0.9f * a), true);
            }
            tx = pad + art + 6;
        }

        int ty = pad + 1;
        if (cfg.showTitle) {
            String tagForWidth = cfg.showSource ? sourceTag(lyrics, sample) : null;
            // When a source chip is shown, the title gives up the chip's width at its 0.6 text
            // scale plus 6 px.
            int avail = textW - (tagForWidth != null ? Math.round(font.width(tagForWidth) * 0.6f) + 6 : 0);
            String title = font.plainSubstrByWidth(np.title(), avail);
            // When the title had to be cut, it is cut again 8 px shorter so the ellipsis fits
            // within the same width.
            if (!title.equals(np.title())) title = font.plainSubstrByWidth(np.title(), avail - 8) + "…";
            text(g, font, title, tx, ty, 1f, withAlpha(0xFFFFFF, a), true);
            ty += 11;
        }
        if (cfg.showArtist) {
            String artist = font.plainSubstrByWidth(np.artist(), textW);
            text(g, font, artist, tx, ty, 1f, withAlpha(lerpColor(0xBFC4D0, accent, 0.35f), a), true);
            ty += 11;
        }
        // The bar is skipped when the duration is zero or negative, which also keeps the division
        // below safe.
        if (cfg.showProgress && np.durationMs() > 0) {
            // The bar sits 9 px above the bottom padding, leaving room for the time labels under
            // it.
            int barY = h - pad - 9;
            int barW = textW;
            float frac = clamp01((float) pos / np.durationMs());
            g.fill(tx, barY, tx + barW, barY + 2, withAlpha(0xFFFFFF, 0.18f * a));
            // Fill width rounds frac × 130. The 2 px wide, 4 px tall knob is centred on the fill's
            // end.
            int filled = Math.round(barW * frac);
            g.fillGradient(tx, barY, tx + filled, barY + 2, withAlpha(lerpColor(accent, 0xFFFFFF, 0.25f), a), withAlpha(accent, a));
            g.fill(tx + filled - 1, barY - 1, tx + filled + 1, barY + 3, withAlpha(0xFFFFFF, a));
            float small = 0.75f;
            text(g, font, fmt(pos), tx, barY + 3.5f, small, withAlpha(0xAEB4C0, a), false);
            String d = fmt(np.durationMs());
            // The duration text is right-aligned by subtracting its scaled width from the bar end.
            text(g, font, d, tx + barW - font.width(d) * small, barY + 3.5f, small, withAlpha(0xAEB4C0, a), false);
            if (!np.playing() && !sample) {
                String ps = "paused";
                // "paused" is centred under the bar; it never appears for the sample.
                text(g, font, ps, tx + barW / 2f - font.width(ps) * small / 2f, barY + 3.5f, small, withAlpha(0xFFFFFF, 0.8f * a), false);
            }
        }

        // source chip (top-right)
        if (cfg.showSource) {
            String tag = sourceTag(lyrics, sample);
            if (tag != null) {
                float small = 0.6f;
                float tw = font.width(tag) * small;
                // The chip is anchored to the card's top-right inside the padding, with a 2 px
                // margin around its scaled text.
                float sx = w - pad - tw, sy = 2.5f;
                roundRect(g, (int) (sx - 2), 1, (int) tw + 4, 7, withAlpha(accent, 0.25f * a));
                text(g, font, tag, sx, sy, small, withAlpha(0xE6E9F0, a), false);
            }
        }
        p.popPose();
    }

    /**
     * Checked in this order: sample, then missing lyrics (searching or not), then instrumental,
     * then the source name with an unsynced suffix when needed.
     */
    private String sourceTag(Lyrics l, boolean sample) {
        LyricsHud hud = LyricsHud.get();
        if (sample) return "sample";
        if (l == null) return hud.isSearching() ? "searching…" : "no lyrics";
        if (l.instrumental) return "instrumental";
        return l.synced ? l.source : l.source + " · unsynced";
    }

    // ================= lyrics =================

    private record Row(List<String> words, float width) {}

    /**
     * Greedy wrap: maxW is in unscaled font units, which is why callers divide by the text scale.
     * Splitting on single spaces yields empty pieces for repeated spaces, which are skipped. A
     * single word wider than maxW still gets its own row. Output is capped at three rows, and any
     * text beyond is dropped.
     */
    private List<Row> wrap(Font font, String text, float maxW) {
        List<Row> rows = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        float cw = 0;
        float space = font.width(" ");
        for (String w : text.split(" ")) {
            if (w.isEmpty()) continue;
            float ww = font.width(w);
            // Only breaks when the row already has words, so the first word always lands.
            if (!cur.isEmpty() && cw + space + ww > maxW) {
                rows.add(new Row(cur, cw));
                cur = new ArrayList<>();
                cw = 0;
            }
            cw += (cur.isEmpty() ? 0 : space) + ww;
            cur.add(w);
        }
        if (!cur.isEmpty()) rows.add(new Row(cur, cw));
        if (rows.size() > 3) rows = rows.subList(0, 3);
        return rows;
    }

    private void drawLyrics(GuiGraphics g, Font font, LyricsHudConfig cfg, NowPlaying np, Lyrics lyrics,
            long pos, int accent, float vis, long now, int sw, int sh, boolean sample) {
        LyricsHud hud = LyricsHud.get();

        // Track lyrics-object identity so a newly arrived fetch fades the whole block
        // in instead of popping on the next frame.
        if (lyrics != lastLyrics) { lastLyrics = lyrics; lyricsArrivedAt = now; }
        if (lyrics != null) {
            float arrive = easeOutCubic((now - lyricsArrivedAt) / 600_000_000f);
            // A new lyrics object starts at 15% of the visibility and reaches full over 600 ms.
            vis *= 0.15f + 0.85f * arrive;
        }

        float base = cfg.lyricsScale;
        // cs scales the current line. os scales the neighbours and only grows once fontScale ×
        // 0.62 exceeds 1. For example, fontScale 2 gives os = base × 1.24, while fontScale 1.5
        // leaves os = base.
        float cs = base * cfg.fontScale;
        float os = base * Math.max(1f, cfg.fontScale * 0.62f);
        float maxW = cfg.maxWidth * base;
        // anchor point in gui px
        float ax = cfg.lyricsX * sw;
        float ay = cfg.lyricsY * sh;

        // The HUD fallback for world mode always renders as MINIMAL and, further down, without a
        // background plate.
        boolean worldFallback = cfg.worldMode && WorldLyrics.hudFallback && !sample;
        LyricsHudConfig.Theme theme = worldFallback ? LyricsHudConfig.Theme.MINIMAL : cfg.theme;

        // ---- resolve state ----
        String status = null;
        int idx = -1;
        LyricLine cur = null, prev = null, next = null;
        if (lyrics == null) {
            status = hud.isSearching() ? "Searching lyrics…" : "No lyrics found";
        } else if (lyrics.instrumental) {
            status = "♪ Instrumental ♪";
        } else {
            idx = lyrics.indexAt(pos);
            if (idx >= 0) cur = lyrics.lines.get(idx);
            // Looks up to three lines back, and below up to three ahead, for the nearest non-empty
            // line, so blank timing gaps do not show as empty neighbours.
            for (int i = idx - 1; i >= 0 && i >= idx - 3; i--) if (!lyrics.lines.get(i).text().isEmpty()) { prev = lyrics.lines.get(i); break; }
            for (int i = idx + 1; i < lyrics.lines.size() && i <= idx + 3; i++) if (!lyrics.lines.get(i).text().isEmpty()) { next = lyrics.lines.get(i); break; }
            // Before the first line starts, or with no lines at all, the block shows a note as the
            // current line and previews the first lyric, if any, as next.
            if (idx < 0) { if (!lyrics.lines.isEmpty()) next = lyrics.lines.get(0); status = "♪"; }
            // An empty current line, such as an instrumental gap, shows a note instead of blank
            // space.
            if (cur != null && cur.text().isEmpty()) status = "♪";
        }

        if (idx != lastIndex) { lastIndex = idx; lineChangedAt = now; }
        float t = (now - lineChangedAt) / 1_000_000f; // ms since line change
        LyricsHudConfig.Anim anim = cfg.animation;
        // tr runs 0 to 1 over 300 ms for FADE or 380 ms for other animations; with NONE it is held
        // at 1.
        float tr = anim == LyricsHudConfig.Anim.NONE ? 1f
                : easeOutCubic(t / (anim == LyricsHudConfig.Anim.FADE ? 300f : 380f));

        // ---- measure blocks (line height 10 at scale 1) ----
        float lineH = 10f;
        List<Row> curRows = wrap(font, status != null ? status : cur.text(), maxW / cs);
        float curH = curRows.size() * lineH * cs;
        // Neighbour lines are wrapped at their own scale, then cut to a single row below.
        List<Row> prevRows = (!cfg.showPrev || prev == null || prev.text().isEmpty()) ? List.of() : wrap(font, prev.text(), maxW / os);
        List<Row> nextRows = (!cfg.showNext || next == null || next.text().isEmpty()) ? List.of()
                : wrap(font, next.text(), maxW / os);
        if (prevRows.size() > 1) prevRows = prevRows.subList(0, 1);
        if (nextRows.size() > 1) nextRows = nextRows.subList(0, 1);
        float prevH = prevRows.size() * lineH * os;
        float nextH = nextRows.size() * lineH * os;

        float gap = 4f * base;
        // Gaps appear only beside neighbours that exist, so a lone current line has height curH.
        float totalH = prevH + (prevH > 0 ? gap : 0) + curH + (nextH > 0 ? gap : 0) + nextH;
        float blockW = maxW;
        float bx = switch (cfg.align) {
            case LEFT -> ax;
            case CENTER -> ax - blockW / 2f;
            case RIGHT -> ax - blockW;
        };
        // The current line is vertically centred on the anchor; the previous line sits above it
        // and shifts the block top up.
        float by = ay - curH / 2f - (prevH > 0 ? prevH + gap : 0);
        // Height is floored at 12 px so chat avoidance still has something to test against when
        // the block is short.
        lyricsRect[0] = bx; lyricsRect[1] = by; lyricsRect[2] = blockW; lyricsRect[3] = Math.max(totalH, 12f);

        // ---- background plate (Subtitles = per-line backdrops) ----
        boolean outline = theme == LyricsHudConfig.Theme.MINIMAL || theme == LyricsHudConfig.Theme.BIG_CENTER;
        // Plate alpha follows opacity and visibility; the world fallback always gets no plate.
        float bgA = worldFallback ? 0f : cfg.opacity * vis;
        if (bgA > 0.02f) {
            float widest = 0;
            // The plate is sized to the widest actual row, each measured at its own scale, but
            // never wider than maxW.
            for (Row r : curRows) widest = Math.max(widest, r.width * cs);
            for (Row r : prevRows) widest = Math.max(widest, r.width * os);
            for (Row r : nextRows) widest = Math.max(widest, r.width * os);
            float padX = 8f * base, padY = 5f * base;
            float wBg = Math.min(maxW, widest) + padX * 2;
            float xBg = switch (cfg.align) {
                case LEFT -> ax - padX;
                case CENTER -> ax - wBg / 2f;
                case RIGHT -> ax - wBg + padX;
            };
            // Subtitles draws a black strip behind each current row only, starting 2 px above the
            // row and extending 3 px past it on each side (in base units).
            if (theme == LyricsHudConfig.Theme.SUBTITLES) {
                float yy = ay - curH / 2f;
                for (Row r : curRows) {
                    float rw = r.width * cs + 6f * base;
                    float rx = switch (cfg.align) {
                        case LEFT -> ax - 3f * base;
                        case CENTER -> ax - rw / 2f;
                        case RIGHT -> ax - rw + 3f * base;
                    };
                    g.fill((int) rx, (int) (yy - 2f * base), (int) (rx + rw), (int) (yy + lineH * cs), withAlpha(0x000000, bgA));
                    yy += lineH * cs;
                }
            } else {
                int x0 = (int) xBg, y0 = (int) (by - padY), w0 = (int) wBg, h0 = (int) (totalH + padY * 2);
                softShadow(g, x0, y0, w0, h0, bgA);
                roundRect(g, x0, y0, w0, h0, withAlpha(0x0B0C10, bgA));
                if (theme == LyricsHudConfig.Theme.GLASS || theme == LyricsHudConfig.Theme.KARAOKE) {
                    g.fillGradient(x0 + 2, y0 + 1, x0 + w0 - 2, y0 + h0 / 2, withAlpha(accent, 0.12f * bgA), withAlpha(accent, 0.0f));
                }
            }
        }

        // ---- line animation ----
        float slideY = anim == LyricsHudConfig.Anim.SLIDE ? (1f - tr) * (lineH * os + gap) : 0f;
        float y = by + slideY;
        int dimColor = 0xC8CDD8;
        int hiColor = theme == LyricsHudConfig.Theme.KARAOKE
                ? lerpColor(accent, 0xFFFFFF, 0.15f) : 0xFFFFFF;
        // karaoke paints the unsung line dim so the sung fill stands out
        int baseCur = cfg.karaoke && status == null ? lerpColor(0x9097A6, accent, 0.15f) : 0xFFFFFF;

        // prev
        if (!prevRows.isEmpty()) {
            // The previous line sits at 42% alpha; under SLIDE or FADE it rises from 60% to full
            // of that as tr rises.
            float a = vis * 0.42f * (anim == LyricsHudConfig.Anim.SLIDE || anim == LyricsHudConfig.Anim.FADE ? (0.6f + 0.4f * tr) : 1f);
            drawRows(g, font, prevRows, cfg.align, ax, y, os, withAlpha(dimColor, a), outline, null, 0, 0, 0);
            y += prevH + gap;
        }

        // current line
        float pop = anim == LyricsHudConfig.Anim.POP ? (0.85f + 0.15f * easeOutBack(t / 320f)) : (anim == LyricsHudConfig.Anim.SLIDE ? (0.94f + 0.06f * tr) : 1f);
        float curA = vis * (anim == LyricsHudConfig.Anim.NONE ? 1f : (0.35f + 0.65f * tr));
        float scaleCur = cs * pop;
        // Recentres the scaled line in its slot. For example, curH 20 with pop 0.85 moves it down
        // 1.5 px.
        float yCur = y + (curH - curH * pop) / 2f; // keep the popped line vertically centred
        // karaoke: sweep progress through the current line, paced by singMs
        float progress = -1;
        // progress stays -1 (no sweep) unless karaoke is on and a real current line is showing;
        // unsynced lyrics also force -1.
        if (cfg.karaoke && cur != null && status == null) {
            long dur = singMs(cur);
            progress = clamp01((float) (pos - cur.timeMs()) / dur);
            if (!lyrics.synced) progress = -1; // unsynced lines have no reliable timing
        }
        // A faint accent glow pass goes behind real lyric lines except in subtitles; status text
        // gets none.
        if (status == null && theme != LyricsHudConfig.Theme.SUBTITLES) {
            drawRows(g, font, curRows, cfg.align, ax, yCur, scaleCur, withAlpha(accent, curA * 0.22f),
                    false, null, 1.2f * base, 0, 0);
        }
        // The main pass: status text uses light grey; a sweeping line uses baseCur as its start
        // colour and fills toward hiColor.
        drawRows(g, font, curRows, cfg.align, ax, yCur, scaleCur,
                withAlpha(status != null ? 0xE6E9F0 : (progress >= 0 ? baseCur : 0xFFFFFF), curA),
                outline, progress >= 0 ? new int[]{withAlpha(hiColor, curA)} : null, 0, progress, 0);
        y += curH + gap;

        // next
        if (!nextRows.isEmpty()) {
            // The next line fades with tr only under FADE; otherwise it stays at a steady 42%
            // alpha.
            float a = vis * 0.42f * (anim == LyricsHudConfig.Anim.FADE ? tr : 1f);
            drawRows(g, font, nextRows, cfg.align, ax, y, os, withAlpha(dimColor, a), outline, null, 0, 0, 0);
        }

        float small = 0.65f * base;

        // ---- footer hints ----
        if (lyrics != null && !lyrics.synced && !lyrics.instrumental) {
            String m = "unsynced · estimated timing";
            // The unsynced warning sits just above the block top at 0.65 × base scale.
            text(g, font, m, alignX(cfg.align, ax, font.width(m) * small), by - 9f * base, small, withAlpha(0xFFD27F, vis * 0.85f), true);
        }
        long toastAge = (now - hud.offsetToastAt()) / 1_000_000L;
        // The offset toast lasts 1.8 s after the last offset change, at full alpha until its final
        // 400 ms, then fades.
        if (toastAge < 1800 && !sample) {
            int off = cfg.offsetFor(LyricsHud.songKey(np));
            // Shown in seconds with two decimals. For example, -250 gives "Sync offset -0.25 s"
            // and 1500 gives "Sync offset +1.50 s".
            String m = "Sync offset " + (off >= 0 ? "+" : "") + String.format("%.2f", off / 1000f) + " s";
            float ta = vis * clamp01((1800 - toastAge) / 400f);
            text(g, font, m, alignX(cfg.align, ax, font.width(m) * small), by + totalH + 6f * base, small, withAlpha(accent, ta), true);
        }
    }

    /**
     * How long a line's sweep should take to fill: a character-count estimate,
     * capped inside the line's duration so the fill lands just before the next line.
     */
    static long singMs(LyricLine l) {
        // For example, a 3000 ms line with 20 characters estimates 2100 ms. The cap is 3000 -
        // min(400, 375) = 2625, so the sweep takes 2100 ms. A 1000 ms line estimates 1200, is
        // capped at 875, and the 400 ms floor does not apply.
        long gap = l.endMs() - l.timeMs();
        long est = Math.max(1200, l.text().length() * 105L);         // 105 ms per char
        return Math.max(400, Math.min(est, gap - Math.min(400, gap / 8)));
    }

    /**
     * Returns the left edge of a span of width w placed at anchor ax under each alignment.
     */
    private static float alignX(LyricsHudConfig.Align a, float ax, float w) {
        return switch (a) { case LEFT -> ax; case CENTER -> ax - w / 2f; case RIGHT -> ax - w; };
    }

    /**
     * Draw wrapped rows. If `hi` is non-null, words sweep from the base colour to
     * `hi` as `progress` advances through the text — karaoke fill.
     */
    private void drawRows(GuiGraphics g, Font font, List<Row> rows, LyricsHudConfig.Align align, float ax, float y,
            float scale, int argb, boolean outline, int[] hi, float glowOffset, float progress, int unused) {
        // Draws one of three ways per row: glow copies when glowOffset is positive, a whole-line
        // draw when there is no highlight, or word by word with karaoke fill.
        float space = font.width(" ");
        // total character count across all rows for sweep progress
        int totalChars = 0;
        // Each word counts its length plus one trailing space, so progress 1.0 is reached exactly
        // at the end of the last word.
        for (Row r : rows) for (String w : r.words) totalChars += w.length() + 1;
        int charsSoFar = 0;
        float a = (argb >>> 24) / 255f;
        for (Row r : rows) {
            float x = alignX(align, ax, r.width * scale);
            if (glowOffset > 0) { // glow: offset copies drawn around the line
                String line = String.join(" ", r.words);
                text(g, font, line, x - glowOffset, y, scale, argb, false);
                text(g, font, line, x + glowOffset, y, scale, argb, false);
                text(g, font, line, x, y - glowOffset, scale, argb, false);
                text(g, font, line, x, y + glowOffset, scale, argb, false);
            } else if (hi == null) {
                String line = String.join(" ", r.words);
                if (outline) outlined(g, font, line, x, y, scale, argb, 0.75f);
                else text(g, font, line, x, y, scale, argb, true);
            } else {
                for (String w : r.words) {
                    // Each word owns a slice of 0..1 by character share. For example, with "la"
                    // and "lala" the total is 8, and the slices are 0–0.375 and 0.375–1. Progress
                    // 0.5 then gives the second word local 0.2.
                    float wStart = (float) charsSoFar / totalChars;
                    float wEnd = (float) (charsSoFar + w.length() + 1) / totalChars;
                    float local = clamp01((progress - wStart) / Math.max(0.0001f, wEnd - wStart));
                    // The blend uses the base colour's RGB, and every word keeps the row's
                    // original alpha.
                    int col = withAlpha(lerpColor(argb, hi[0], local), a);
                    // A word in mid-sweep rises along a sine arc, peaking 0.8 × scale px up at
                    // local 0.5. Words not yet sung, and words already sung, sit flat.
                    float lift = local > 0f && local < 1f ? -0.8f * scale * (float) Math.sin(local * Math.PI) : 0f; // sung-word "bounce"
                    if (outline) outlined(g, font, w, x, y + lift, scale, col, 0.75f);
                    else text(g, font, w, x, y + lift, scale, col, true);
                    // Word spacing uses unscaled widths times scale, matching how wrap measured
                    // the row.
                    x += (font.width(w) + space) * scale;
                    charsSoFar += w.length() + 1;
                }
            }
            // Rows step down 10 px times scale, the same line height drawLyrics uses to measure
            // the block.
            y += 10f * scale;
        }
    }
}
