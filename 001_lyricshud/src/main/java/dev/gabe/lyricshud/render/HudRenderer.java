/*
 * Draws a now-playing panel and a lyrics block on the HUD each frame. render eases an overall
 * visibility value and detects track changes against fields kept from the previous frame, then
 * hands off to drawPanel and drawLyrics. Both draw methods record the screen rectangle they cover
 * in panelRect and lyricsRect. updateChatAvoidance runs before drawLyrics, so it reads the
 * lyricsRect of the previous frame and turns it into a smoothed offset that render applies as a
 * matrix translate. All timing compares System.nanoTime against timestamps stored on change, so
 * fades and slides only progress when render is called every frame.
 */
package dev.gabe.lyricshud.render;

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
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/** Draws the media panel and the lyrics block each frame. */
public final class HudRenderer {
    /** Screen-space rects of the panel and the lyrics block, written each frame (width 0 when hidden). */
    public final float[] panelRect = new float[4];
    /**
     * Stored as [x, y, width, height] before the chat translate is applied, so the values never
     * include chatOffX or chatOffY; a width of 0 switches chat avoidance off.
     */
    public final float[] lyricsRect = new float[4];

    /**
     * MIN_VALUE never equals a real index or -1, so the first frame after start or after a track
     * change always counts as a line change and restarts the line animation.
     */
    private int lastIndex = Integer.MIN_VALUE;
    /**
     * Nanotime of the last change of current line index; drawLyrics converts the elapsed time to
     * milliseconds for its line animations.
     */
    private long lineChangedAt;
    private String lastTrack = "";
    /**
     * Start of the 450 ms panel slide-in; set whenever trackKey differs from lastTrack.
     */
    private long trackChangedAt;
    /**
     * Kept linear; render passes it through easeOutCubic before using it as an alpha factor.
     */
    private float visibility;     // 0..1 overall fade
    private float chatOffX, chatOffY; // current avoidance nudge (smoothed)
    /**
     * Compared by reference, so any new Lyrics object, even for the same song, restarts the 600 ms
     * fade-in.
     */
    private Lyrics lastLyrics;
    private long lyricsArrivedAt;

    /** Shove the lyrics out from under chat while it's visible, using the smaller of a lift
     *  or a sideways nudge; lifts as far as possible when neither fits. */
    private void updateChatAvoidance(boolean preview, int sw, int sh, float dt) {
        float tx = 0, ty = 0;
        // Preview ignores chat entirely; a null result is treated as no chat. The chat array is
        // read as [left, top, right, bottom].
        float[] chat = preview ? null : ChatTracker.visibleRect(sw, sh);
        if (chat != null && lyricsRect[2] > 0) {
            float pad = 6f;
            float x0 = lyricsRect[0], x1 = x0 + lyricsRect[2];
            // The block is padded 8 px above and below, so text sitting just next to chat already
            // counts as overlapping.
            float y0 = lyricsRect[1] - 8, y1 = lyricsRect[1] + lyricsRect[3] + 8;
            // Axis-aligned overlap test between the padded block and the chat rectangle.
            if (x0 < chat[2] && x1 > chat[0] && y0 < chat[3] && y1 > chat[1]) {
                // Negative means upward; for example, chat top 200 and padded bottom 230 give up =
                // -32.
                float up = chat[1] - 2 - y1;          // move up so bottom clears chat+edge
                boolean upOk = y0 + up >= 4;
                float right = (chat[2] + pad) - x0;   // move right so left clears chat
                boolean rightOk = x1 + right <= sw - 2;
                // Lift when it keeps the top at least 4 px from the roof, and either the nudge
                // would run off the right edge or the lift is no longer than the nudge; up -32
                // against right 50 picks the lift.
                if (upOk && (!rightOk || -up <= right)) ty = up;
                else if (rightOk) tx = right;
                else ty = Math.max(up, 4 - y0);       // up even though it hits the roof
            }
        }
        // Exponential approach at 7 per second; with dt capped at 0.1, k stays at most 0.7, so the
        // offset never overshoots. At 60 fps k is about 0.117.
        float k = Math.min(1f, dt * 7f);
        chatOffX += (tx - chatOffX) * k;
        chatOffY += (ty - chatOffY) * k;
        // Snaps to exactly zero once nearly home, but only while the target is zero, so a moving
        // target is never cut short.
        if (Math.abs(chatOffX) < 0.05f && tx == 0) chatOffX = 0;
        if (Math.abs(chatOffY) < 0.05f && ty == 0) chatOffY = 0;
    }

    /** Current vertical shift applied to the lyrics to keep them clear of chat (0 when clear). */
    public float chatOffsetY() { return chatOffY; }

    /**
     * Set at construction; the first frame's dt is capped in render, so a long wait before the
     * first draw does not jump any animation.
     */
    private long lastFrame = System.nanoTime();

    static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }
    /**
     * Decelerating curve: t = 0.5 gives 1 - 0.125 = 0.875.
     */
    static float easeOutCubic(float t) { t = clamp01(t); float u = 1 - t; return 1 - (u * u * u); }
    static float easeOutBack(float t) {
        t = clamp01(t); float c1 = 1.70158f, c3 = c1 + 1;
        // Returns 0 at t = 0 and 1 at t = 1, but overshoots in between (t = 0.8 gives about
        // 1.047), which produces the spring in the pop and flip effects.
        return 1 + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }

    /** 0xRRGGBB + alpha → packed ARGB. */
    static int withAlpha(int rgb, float a) {
        // Out-of-range alphas are clamped first; a = 0.5 gives 128. Masking rgb to 24 bits drops
        // any alpha already in it, such as the 0xFF of the default accent.
        int al = Math.round(clamp01(a) * 255f);
        return (al << 24) | (rgb & 0xFFFFFF);
    }

    static int lerpColor(int a, int b, float t) {
        t = clamp01(t);
        // Channels are interpolated separately and truncated, and alpha is ignored, so the result
        // carries zero alpha and must go through withAlpha. For example, black to white at 0.5
        // gives 0x7F7F7F.
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return ((int) (ar + (br - ar) * t) << 16) | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    /** Filled rounded rectangle approximated with chamfered corners. */
    static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // Rectangles of 2 px or less cannot hold the 2 px chamfers, and fully transparent colors
        // draw nothing, so both return early.
        if (w <= 2 || h <= 2 || (argb >>> 24) == 0) return;
        // Three strips form a plus-shaped body, a full-height center plus side columns inset 2 px
        // top and bottom. The four single-pixel fills after them step each corner to soften the
        // notch.
        g.fill(x + 2, y, x + w - 2, y + h, argb);
        g.fill(x, y + 2, x + 2, y + h - 2, argb);
        g.fill(x + w - 2, y + 2, x + w, y + h - 2, argb);
        g.fill(x + 1, y + 1, x + 2, y + 2, argb);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, argb);
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, argb);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, argb);
    }

    /** Layered soft shadow under a rounded panel, slightly offset downwards. */
    static void softShadow(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        // Four rings, each grown by i on every side and pushed 2 px down, drawn at 10% of alpha.
        // They overlap, so the shadow darkens toward the panel, reaching 40% directly beneath it.
        for (int i = 4; i >= 1; i--) {
            roundRect(g, x - i, y - i + 2, w + i * 2, h + i * 2, withAlpha(0x000000, alpha * 0.10f));
        }
    }

    private void text(GuiGraphicsExtractor g, Font f, String s, float x, float y, float scale, int argb, boolean shadow) {
        // Alphas below 6/255 are skipped to save draws; outlined relies on this to drop
        // near-invisible outline passes.
        if ((argb >>> 24) < 6) return;
        Matrix3x2fStack p = g.pose();
        // The translate comes before the scale, so x and y are in the caller's units while glyphs
        // scale about that point; popping restores the caller's matrix.
        p.pushMatrix();
        p.translate(x, y);
        p.scale(scale, scale);
        g.text(f, s, 0, 0, argb, shadow);
        p.popMatrix();
    }

    /** Black outline + colored fill. */
    private void outlined(GuiGraphicsExtractor g, Font f, String s, float x, float y, float scale, int argb, float outlineAlpha) {
        // Skip while the line has faded out: only the dark outline would stay (ghosting).
        float a = (argb >>> 24) / 255f;
        if (a < 0.03f) return;
        // Outline alpha follows the fill alpha, so both fade together.
        int o = withAlpha(0x000000, a * outlineAlpha);
        // Outline thickness grows with scale but never drops below half a unit; scale 2 gives 1.2.
        float d = Math.max(0.5f, scale * 0.6f);
        // Four offset dark copies form the outline, and the fill is drawn last so it sits on top.
        text(g, f, s, x - d, y, scale, o, false);
        text(g, f, s, x + d, y, scale, o, false);
        text(g, f, s, x, y - d, scale, o, false);
        text(g, f, s, x, y + d, scale, o, false);
        text(g, f, s, x, y, scale, argb, false);
    }

    private static String fmt(long ms) {
        // Negative times clamp to 0 and minutes are not wrapped into hours: 125000 ms gives
        // "2:05", and 3723000 ms gives "62:03".
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    public void render(GuiGraphicsExtractor g, boolean preview, boolean wantVisible) {
        LyricsHud hud = LyricsHud.get();
        LyricsHudConfig cfg = hud.config;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        long now = System.nanoTime();
        // Seconds since the previous frame, capped at 0.1 so a hitch or pause does not jump the
        // eased values.
        float dt = Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        NowPlaying np = hud.nowPlaying();
        boolean sample = false;
        // The sample flag makes the later code skip live-only lookups: art texture, smoothed
        // position, song offset and the toast.
        if (np == null && preview) { np = LyricsHud.SAMPLE_TRACK; sample = true; }

        // Ease overall visibility toward its target (always shown in preview).
        float target = wantVisible && np != null ? 1f : 0f;
        if (preview) target = 1f;
        // Eases at 6 per second and snaps once within 0.01, so visibility actually reaches 0 or 1.
        visibility += (target - visibility) * Math.min(1f, dt * 6f);
        if (Math.abs(target - visibility) < 0.01f) visibility = target;
        // Returns before drawing when faded out, or outside preview when there is no track.
        if (visibility <= 0.01f || np == null) return;

        float vis = easeOutCubic(visibility);

        // Track change → new enter animation + lyric restart.
        String trackKey = np.trackKey();
        // A new track also resets lastIndex, so the lyric line animation restarts with it.
        if (!trackKey.equals(lastTrack)) {
            lastTrack = trackKey;
            trackChangedAt = now;
            lastIndex = Integer.MIN_VALUE;
        }
        // Passing null for the sample keeps the art state from loading anything for the preview
        // track.
        hud.art.tickRenderThread(sample ? null : trackKey);
        // The fixed accent is used when accent colors are disabled or for the sample, which has no
        // cover to take a color from.
        int accent = cfg.useAccent ? (sample ? 0xFF8AB4FF : hud.art.accent()) : 0xFF8AB4FF;
        long pos = sample ? LyricsHud.samplePosition() : hud.smoothedPosition();
        Lyrics lyrics = sample ? LyricsHud.SAMPLE_LYRICS : hud.lyrics();
        // The per-song sync offset shifts only the lyric timing; the panel's progress bar keeps
        // the unshifted pos.
        long lyricPos = pos + (sample ? 0 : cfg.offsetFor(LyricsHud.songKey(np)));

        int sw = g.guiWidth();
        int sh = g.guiHeight();

        // In world mode the panel shows only in preview; a width of 0 marks it hidden.
        if (cfg.showPanel && (!cfg.worldMode || preview)) {
            drawPanel(g, font, cfg, np, pos, lyrics, accent, vis, now, sw, sh, sample);
        } else panelRect[2] = 0;

        // Lyrics also draw in world mode when WorldLyrics.hudFallback is set, and drawLyrics then
        // switches to the minimal, backdrop-free style.
        if (cfg.showLyrics && (!cfg.worldMode || preview || WorldLyrics.hudFallback)) {
            // Dodge chat whenever it's visible: slide the lyrics up (or sideways)
            // while messages are shown, spring back when they fade.
            updateChatAvoidance(preview, sw, sh, dt);
            // The chat offset is pushed only around drawLyrics, so the panel never moves with it.
            Matrix3x2fStack p = g.pose();
            p.pushMatrix();
            p.translate(chatOffX, chatOffY);
            drawLyrics(g, font, cfg, np, lyrics, lyricPos, accent, vis, now, sw, sh, sample);
            p.popMatrix();
        } else {
            lyricsRect[2] = 0;
        }
    }

    /** Now-playing panel: cover art, title, artist, progress bar and source tag. */
    private void drawPanel(GuiGraphicsExtractor g, Font font, LyricsHudConfig cfg, NowPlaying np,
                           long pos, Lyrics lyrics, int accent, float vis, long now, int sw, int sh, boolean sample) {
        LyricsHud hud = LyricsHud.get();
        float s = cfg.panelScale;
        int art = cfg.showArt ? 40 : 0;
        int pad = 5;
        int textW = 130;
        // With art shown: 5*2 + 40 + 6 + 130 = 186 units wide before panelScale.
        int w = pad * 2 + art + (art > 0 ? 6 : 0) + textW;
        // Height fits the taller of the art and the text rows: with all rows on, 10+10+12+2 = 34,
        // so the 40 px art wins and h = 50.
        int h = pad * 2 + Math.max(art, (cfg.showTitle ? 10 : 0) + (cfg.showArtist ? 10 : 0)
                + (cfg.showProgress ? 12 : 0) + 2);
        // panelX and panelY are screen fractions, clamped so the scaled panel keeps a 2 px margin;
        // on a screen narrower than the panel, the outer max pins it at 2.
        float px = Math.max(2, Math.min(cfg.panelX * sw, sw - w * s - 2));
        float py = Math.max(2, Math.min(cfg.panelY * sh, sh - h * s - 2));
        panelRect[0] = px; panelRect[1] = py; panelRect[2] = w * s; panelRect[3] = h * s;

        // Enter animation: slide in from the nearer edge while fading in.
        float tIn = easeOutCubic((now - trackChangedAt) / 450_000_000f);
        // Picks the side from the panel's center, so it slides in from the nearer screen edge over
        // 30 px.
        boolean fromLeft = px + w * s / 2 < sw / 2f;
        float slide = (1 - tIn) * 30 * (fromLeft ? -1 : 1);
        // Alpha starts at 25% of vis and reaches full vis when the slide ends.
        float a = vis * (0.25f + 0.75f * tIn);

        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        // Translate, then scale, so everything below is drawn in unscaled panel units from the
        // panel's top-left corner.
        p.translate(px + slide, py);
        p.scale(s, s);

        // Panel body (skipped for the text-only themes at near-zero opacity). For the other
        // themes the backdrop never drops below 35% of the panel alpha.
        LyricsHudConfig.Theme theme = cfg.theme;
        // These two themes skip the backdrop unless opacity is set above 0.05.
        boolean bgFree = theme == LyricsHudConfig.Theme.MINIMAL || theme == LyricsHudConfig.Theme.BIG_CENTER;
        float bgA = cfg.opacity * a;
        if (!bgFree || cfg.opacity > 0.05f) {
            // Other themes keep the backdrop at 35% of the animated alpha or more, even at zero
            // opacity.
            float panelA = Math.max(bgA, bgFree ? 0f : 0.35f * a);
            softShadow(g, 0, 0, w, h, panelA);
            roundRect(g, 0, 0, w, h, withAlpha(0x0E0F14, panelA));
            g.fillGradient(2, 1, w - 2, h / 2, withAlpha(accent, 0.16f * panelA),
                    withAlpha(accent, 0));
            // The accent edge follows a rather than panelA, so it stays bright whatever the
            // opacity.
            g.fill(0, 3, 1, h - 3, withAlpha(accent, 0.9f * a)); // accent left edge
        }

        int tx = pad;
        // Cover art flips in when it changes; a gradient with a note stands in without a texture.
        if (art > 0) {
            Identifier tex = sample ? null : hud.art.textureFor(np.trackKey());
            // Timed from the art change, not the track change; easeOutBack's overshoot makes the
            // cover bounce past full width.
            float flip = easeOutBack((now - hud.art.changedAtNanos()) / 380_000_000f);
            if (tex != null) {
                // Flip-in: squash the 128px texture quad horizontally around its center.
                p.pushMatrix();
                p.translate(pad + art / 2f, pad + art / 2f);
                // Width never reaches zero, so the first frame does not collapse the quad.
                p.scale(Math.max(0.02f, flip), 1f);
                p.translate(-art / 2f, -art / 2f);
                // Maps the 128-px texture onto the 40-unit art square (40/128).
                p.scale(art / (float) CoverArt.SIZE, art / (float) CoverArt.SIZE);
                int n = CoverArt.SIZE;
                // The texture is drawn with a white color carrying alpha a, so the cover fades
                // with the panel.
                g.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0f, 0f, n, n, n, n, withAlpha(0xFFFFFF, a));
                p.popMatrix();
            } else {
                g.fillGradient(pad, pad, pad + art, pad + art, withAlpha(accent, 0.85f * a),
                        withAlpha(lerpColor(accent, 0x000000, 0.6f), 0.85f * a));
                text(g, font, "♫", pad + art / 2f - 6, pad + art / 2f - 7, 2f, withAlpha(0xFFFFFF, 0.9f * a), true);
            }
            tx = pad + art + 6;
        }
        // Top row begins at y = 6.
        int ty = pad - 3 + 4;

        if (cfg.showTitle) {
            // Reserve room for the source tag on the right of the title row so long titles
            // truncate instead of running underneath it.
            String tagForWidth = cfg.showSource ? sourceTag(lyrics, sample) : null;
            // The tag is measured at its 0.6 draw scale plus a 6-px gap; a 60-px tag leaves 130 -
            // 42 = 88 for the title.
            int avail = textW - (tagForWidth != null ? Math.round(font.width(tagForWidth) * 0.6f) + 6 : 0);
            String title = font.plainSubstrByWidth(np.title(), avail);
            // When truncated, it is cut 8 px shorter so the appended ellipsis still fits.
            if (!title.equals(np.title())) title = font.plainSubstrByWidth(np.title(), avail - 8) + "…";
            text(g, font, title, tx, ty, 1f, withAlpha(0xFFFFFF, a), true);
            ty += 11;
        }
        if (cfg.showArtist) {
            String artist = font.plainSubstrByWidth(np.artist(), textW);
            text(g, font, artist, tx, ty, 1f, withAlpha(lerpColor(0xBFC4D0, accent, 0.35f), a), true);
            ty += 11;
        }

        // Progress bar, scrubber knob and times.
        if (cfg.showProgress && np.durationMs() > 0) {
            // The bar is anchored to the panel bottom, so it stays put when the title or artist
            // rows are hidden.
            int barY = h - pad - 9;
            int barW = textW;
            // Positions past the duration clamp to a full bar.
            float frac = clamp01((float) pos / np.durationMs());
            g.fill(tx, barY, tx + barW, barY + 2, withAlpha(0xFFFFFF, 0.18f * a));
            int filled = Math.round(barW * frac);
            g.fillGradient(tx, barY, tx + filled, barY + 2, withAlpha(lerpColor(accent, 0xFFFFFF, 0.25f), a), withAlpha(accent, a));
            // Knob is 2 px wide and 4 tall, centered on the end of the fill.
            g.fill(tx + filled - 1, barY - 1, tx + filled + 1, barY + 3, withAlpha(0xFFFFFF, a));
            float small = 0.75f;
            text(g, font, fmt(pos), tx, barY + 3.5f, small, withAlpha(0xAEB4C0, a), false);
            String d = fmt(np.durationMs());
            // Right-aligned by subtracting the width scaled by small, matching the scale it is
            // drawn at.
            text(g, font, d, tx + barW - font.width(d) * small, barY + 3.5f, small, withAlpha(0xAEB4C0, a), false);
            if (!np.playing() && !sample) {
                String ps = "paused";
                text(g, font, ps, tx + barW / 2f - font.width(ps) * small / 2f, barY + 3.5f, small, withAlpha(0xFFFFFF, 0.8f * a), false);
            }
        }

        // Source tag (top-right) when enabled.
        if (cfg.showSource) {
            String tag = sourceTag(lyrics, sample);
            if (tag != null) {
                float small = 0.6f;
                float tw = font.width(tag) * small;
                // Right-aligned to the inner padding at 0.6 scale; its pill is drawn first so the
                // text sits on it.
                float sx = w - pad - tw;
                float sy = 2.5f;
                roundRect(g, (int) (sx - 2), 1, (int) tw + 4, 7, withAlpha(accent, 0.25f * a));
                text(g, font, tag, sx, sy, small, withAlpha(0xE6E9F0, a), false);
            }
        }
        p.popMatrix();
    }

    /**
     * Checked in priority order: sample, missing lyrics (searching or none), instrumental, then
     * the lyric source, marked when unsynced.
     */
    private String sourceTag(Lyrics l, boolean sample) {
        LyricsHud hud = LyricsHud.get();
        if (sample) return "sample";
        if (l == null) return hud.isSearching() ? "searching…" : "no lyrics";
        if (l.instrumental) return "instrumental";
        return l.synced ? l.source : l.source + " · unsynced";
    }

    /** One wrapped row of words and its unscaled width. */
    private record Row(List<String> words, float width) {}

    /**
     * Greedy word wrap in unscaled font units (callers divide maxW by their scale). Runs of spaces
     * collapse, a word wider than maxW gets its own row unbroken, and only 3 rows are kept.
     * Example: maxW 100, space 4, words 60, 30, 20 give rows 94 and 20.
     */
    private List<Row> wrap(Font font, String text, float maxW) {
        List<Row> rows = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        float cw = 0;
        float space = font.width(" ");
        for (String w : text.split(" ")) {
            if (w.isEmpty()) continue;
            float ww = font.width(w);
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

    private void drawLyrics(GuiGraphicsExtractor g, Font font, LyricsHudConfig cfg, NowPlaying np,
                            Lyrics lyrics, long pos, int accent, float vis, long now, int sw, int sh, boolean sample) {
        LyricsHud hud = LyricsHud.get();
        // Fade freshly arrived lyrics in.
        if (lyrics != lastLyrics) { lastLyrics = lyrics; lyricsArrivedAt = now; }
        // Lyrics fade from 15% to full over 600 ms from when this object first appeared.
        if (lyrics != null) vis *= 0.15f + 0.85f * easeOutCubic((now - lyricsArrivedAt) / 600_000_000f);
        // Current line follows the font scale; neighbour lines use a gentler version of it.
        float base = cfg.lyricsScale;
        float cs = base * cfg.fontScale;
        // Neighbour lines scale more gently and never drop below base: fontScale 2 gives 1.24,
        // fontScale 1 gives 1.
        float os = base * Math.max(1.0f, cfg.fontScale * 0.62f);
        // Scaled by lyricsScale only, so a larger fontScale wraps the current line sooner rather
        // than widening the block.
        float maxW = cfg.maxWidth * base;
        float ax = cfg.lyricsX * sw;
        float ay = cfg.lyricsY * sh;

        boolean worldFallback = cfg.worldMode && WorldLyrics.hudFallback && !sample;
        LyricsHudConfig.Theme theme = worldFallback ? LyricsHudConfig.Theme.MINIMAL : cfg.theme;

        // No real lyrics → show a single muted status line instead of hiding.
        String status = null;
        int idx = -1;
        LyricLine cur = null, prev = null, next = null;
        if (lyrics == null) {
            status = hud.isSearching() ? "Searching lyrics…" : "No lyrics found";
        } else if (lyrics.instrumental) {
            status = "♪ Instrumental ♪";
        } else {
            // A negative index is treated as no current line (before the first line).
            idx = lyrics.indexAt(pos);
            cur = idx >= 0 ? lyrics.lines.get(idx) : null;
            // Looks at most 3 lines back and takes the first non-blank one, skipping empty gap
            // lines.
            for (int i = idx - 1; i >= 0 && i >= idx - 3; i--)
                if (!lyrics.lines.get(i).text().isEmpty()) { prev = lyrics.lines.get(i); break; }
            for (int i = idx + 1; i < lyrics.lines.size() && i <= idx + 3; i++)
                if (!lyrics.lines.get(i).text().isEmpty()) { next = lyrics.lines.get(i); break; }
            // Before the first line, or with no lines at all, a note shows as the current line and
            // the first line, if any, is shown as upcoming.
            if (idx < 0) { if (!lyrics.lines.isEmpty()) next = lyrics.lines.get(0); status = "♪"; }
            // A blank current line, an instrumental gap, shows a note instead of an empty row.
            if (cur != null && cur.text().isEmpty()) status = "♪";
        }

        // Any index change, including -1 to 0, restarts the line animation timer.
        if (idx != lastIndex) { lastIndex = idx; lineChangedAt = now; }
        float t = (now - lineChangedAt) / 1_000_000f;
        LyricsHudConfig.Anim anim = cfg.animation;
        // tr runs 0 to 1 over 300 ms for FADE and 380 ms otherwise; NONE holds it at 1.
        float tr = anim == LyricsHudConfig.Anim.NONE ? 1f : easeOutCubic(t / (anim == LyricsHudConfig.Anim.FADE ? 300f : 380f));

        // Wrapped rows for each slot.
        float lineH = 10f;
        float prevH = 0, nextH = 0;
        // A status string takes the current slot in place of line text.
        List<Row> curRows = wrap(font, status != null ? status : cur.text(), maxW / cs);
        float curH = curRows.size() * lineH * cs;
        List<Row> prevRows = cfg.showPrev && prev != null && !prev.text().isEmpty() ? wrap(font, prev.text(), maxW / os) : List.of();
        List<Row> nextRows = (cfg.showNext && next != null && !next.text().isEmpty())
                ? wrap(font, next.text(), maxW / os)
                : List.of();
        // Keep neighbor rows to one line each so prev/next stay context, not walls of text.
        if (prevRows.size() > 1) prevRows = prevRows.subList(0, 1);
        if (nextRows.size() > 1) nextRows = nextRows.subList(0, 1);
        prevH = prevRows.size() * lineH * os;
        nextH = nextRows.size() * lineH * os;
        float gap = 4f * base;
        // Gaps are counted only beside neighbours that are actually shown.
        float totalH = prevH + (prevH > 0 ? gap : 0) + curH + (nextH > 0 ? gap : 0) + nextH;
        float blockW = maxW;
        float bx = switch (cfg.align) { case LEFT -> ax; case CENTER -> ax - blockW / 2f; case RIGHT -> ax - blockW; };
        // Keeps the current line centered on ay: ay 200, curH 20, prevH 10, gap 4 give by = 176.
        float by = ay - curH / 2f - (prevH > 0 ? prevH + gap : 0); // keep current centered on ay
        // The rectangle uses the full maxW for its width and at least 12 px of height.
        lyricsRect[0] = bx; lyricsRect[1] = by; lyricsRect[2] = blockW; lyricsRect[3] = Math.max(totalH, 12);

        // Backdrop (themes opt in; the text-only themes stay clean). Sized to the widest row.
        boolean outline = theme == LyricsHudConfig.Theme.MINIMAL || theme == LyricsHudConfig.Theme.BIG_CENTER;
        // World fallback never draws a backdrop.
        float bgA = worldFallback ? 0 : cfg.opacity * vis;
        if (bgA > 0.02f) {
            float widest = 0;
            for (Row r : curRows) widest = Math.max(widest, r.width * cs);
            for (Row r : prevRows) widest = Math.max(widest, r.width * os);
            for (Row r : nextRows) widest = Math.max(widest, r.width * os);
            float padX = 8 * base, padY = 5 * base;
            // Backdrop fits the widest scaled row, capped at maxW, plus horizontal padding.
            float wBg = Math.min(maxW, widest) + padX * 2;
            // Left and right alignment extend the box by padX past the anchor so the text keeps
            // its padding.
            float xBg = switch (cfg.align) { case LEFT -> ax - padX; case CENTER -> ax - wBg / 2f; case RIGHT -> ax - wBg + padX; };
            if (theme == LyricsHudConfig.Theme.SUBTITLES) {
                // Per-line translucent text boxes stacked at the current line.
                float yy = ay - curH / 2f;
                for (Row r : curRows) {
                    float rw = r.width * cs + 6 * base;
                    float rx = switch (cfg.align) { case LEFT -> ax - 3 * base; case CENTER -> ax - rw / 2f; case RIGHT -> ax - rw + 3 * base; };
                    g.fill((int) rx, (int) (yy - 2 * base), (int) (rx + rw), (int) (yy + lineH * cs), withAlpha(0x000000, bgA));
                    yy += lineH * cs;
                }
            } else {
                // Coordinates are truncated to ints because the shape helpers take whole pixels.
                int x0 = (int) xBg, y0 = (int) (by - padY), w0 = (int) wBg, h0 = (int) (totalH + padY * 2);
                softShadow(g, x0, y0, w0, h0, bgA);
                roundRect(g, x0, y0, w0, h0, withAlpha(0x0B0C10, bgA));
                if (theme == LyricsHudConfig.Theme.GLASS || theme == LyricsHudConfig.Theme.KARAOKE) {
                    g.fillGradient(x0 + 2, y0 + 1, x0 + w0 - 2, y0 + h0 / 2, withAlpha(accent, 0.12f * bgA), withAlpha(accent, 0));
                }
            }
        }

        // Slide offset when a line advances, applied to the whole block.
        float slideY = anim == LyricsHudConfig.Anim.SLIDE ? (1 - tr) * (lineH * os + gap) : 0;
        float y = by + slideY;

        int dimColor = 0xC8CDD8;
        int hiColor = theme == LyricsHudConfig.Theme.KARAOKE ? lerpColor(accent, 0xFFFFFF, 0.15f) : 0xFFFFFF;
        // With karaoke on, the unswept color is a dim grey tinted slightly toward the accent; the
        // sweep then lerps toward hiColor.
        int baseCur = cfg.karaoke && status == null ? lerpColor(0x9097A6, accent, 0.15f) : 0xFFFFFF;

        // Prev lines (muted).
        if (!prevRows.isEmpty()) {
            // Previous line at 42% of vis, dipping to 60% of that during SLIDE and FADE
            // transitions.
            float a = vis * 0.42f * (anim == LyricsHudConfig.Anim.SLIDE || anim == LyricsHudConfig.Anim.FADE ? (0.6f + 0.4f * tr) : 1f);
            drawRows(g, font, prevRows, cfg.align, ax, y, os, withAlpha(dimColor, a), outline, null, 0, 0, 0);
            y += prevH + gap;
        }
        // Current line: pop springs in, slide eases in, karaoke sweeps.
        float pop = anim == LyricsHudConfig.Anim.POP ? 0.85f + 0.15f * easeOutBack(t / 320f)
                : anim == LyricsHudConfig.Anim.SLIDE ? 0.94f + 0.06f * tr : 1f;
        float curA = vis * (anim == LyricsHudConfig.Anim.NONE ? 1f : (0.35f + 0.65f * tr));
        // Under POP, scale starts at 0.85 and springs past 1 over 320 ms; SLIDE grows from 0.94.
        float scaleCur = cs * pop;
        // Shifts down by half the lost height so popping stays centered: curH 20 at pop 0.9 moves
        // down 1.
        float yCur = y + (curH - curH * pop) / 2f; // keep centered while popping
        float progress = -1f;
        if (cfg.karaoke && cur != null && status == null) {
            long dur = singMs(cur);
            // Fraction of the line's singing time elapsed, clamped to 0 to 1.
            progress = clamp01((pos - cur.timeMs()) / (float) dur);
            // Unsynced lyrics have estimated times, so the sweep is turned off.
            if (!lyrics.synced) progress = -1f;
        }
        // Soft accent glow behind the current line (not for the subtitles theme).
        if (status == null && theme != LyricsHudConfig.Theme.SUBTITLES) {
            // Glow is four accent copies at 22% alpha offset by 1.2*base, with no center copy.
            drawRows(g, font, curRows, cfg.align, ax, yCur, scaleCur, withAlpha(accent, curA * 0.22f), false, null, 1.2f * base, 0, 0);
        }
        drawRows(g, font, curRows, cfg.align, ax, yCur, scaleCur,
                withAlpha(status != null ? 0xE6E9F0 : (progress >= 0 ? baseCur : 0xFFFFFF), curA),
                outline, progress >= 0 ? new int[]{withAlpha(hiColor, curA)} : null, 0, progress, 0);
        y += curH + gap;
        // Next line (muted).
        if (!nextRows.isEmpty()) {
            // Next line uses the full fade curve under FADE; other animations keep it at 42%.
            float a = vis * 0.42f * (anim == LyricsHudConfig.Anim.FADE ? tr : 1f);
            drawRows(g, font, nextRows, cfg.align, ax, y, os, withAlpha(dimColor, a), outline, null, 0, 0, 0);
        }

        // Whisper for unsynced (estimated), toast for active offset.
        float small = 0.65f * base;
        if (lyrics != null && !lyrics.synced && !lyrics.instrumental) {
            String m = "unsynced · estimated timing";
            // The unsynced notice sits 9*base above the block in amber.
            text(g, font, m, alignX(cfg.align, ax, font.width(m) * small), by - 9 * base, small, withAlpha(0xFFD27F, vis * 0.85f), true);
        }
        // Toast shows for 1800 ms after the last offset change and fades over its final 400 ms
        // (age 1600 gives half alpha).
        long toastAge = (now - hud.offsetToastAt()) / 1_000_000;
        if (toastAge < 1800 && !sample) {
            int off = cfg.offsetFor(LyricsHud.songKey(np));
            // Offset in milliseconds shown as signed seconds: 250 gives "+0.25 s", -1500 gives
            // "-1.50 s".
            String m = "Sync offset " + (off >= 0 ? "+" : "") + String.format("%.2f", off / 1000f) + " s";
            float ta = vis * clamp01((1800 - toastAge) / 400f);
            text(g, font, m, alignX(cfg.align, ax, font.width(m) * small), by + totalH + 6 * base, small, withAlpha(accent, ta), true);
        }
    }

    static long singMs(LyricLine l) {
        long gap = l.endMs() - l.timeMs();
        // About 105 ms per character, at least 1.2 s.
        long est = Math.max(1200, l.text().length() * 105L);
        // Capped at the line's span minus an eighth of it (at most 400 ms), and never below 400.
        // Example: 20 chars and a 3000 ms span give min(2100, 2625) = 2100. A zero or negative
        // span still yields 400, so the progress division never divides by zero.
        return Math.max(400, Math.min(est, gap - Math.min(400, gap / 8)));
    }

    private static float alignX(LyricsHudConfig.Align a, float ax, float w) {
        return switch (a) { case LEFT -> ax; case CENTER -> ax - w / 2f; case RIGHT -> ax - w; };
    }

    private void drawRows(GuiGraphicsExtractor g, Font font, List<Row> rows, LyricsHudConfig.Align align, float ax, float y,
                          float scale, int argb, boolean outline, int[] gradient, float glowOffset, float progress, int _unused) {
        float space = font.width(" ");
        int totalChars = 0;
        // Counts each word plus one space across all rows, so the sweep moves at an even pace per
        // character through the wrapped line.
        for (Row r : rows) for (String w : r.words) totalChars += w.length() + 1;
        int charsSoFar = 0;
        float a = (argb >>> 24) / 255f;
        for (Row r : rows) {
            float x = alignX(align, ax, r.width * scale);
            // Glow mode draws only the four offset copies and returns no center text.
            if (glowOffset > 0) {
                String line = String.join(" ", r.words);
                text(g, font, line, x - glowOffset, y, scale, argb, false);
                text(g, font, line, x + glowOffset, y, scale, argb, false);
                text(g, font, line, x, y - glowOffset, scale, argb, false);
                text(g, font, line, x, y + glowOffset, scale, argb, false);
            } else if (gradient == null) {
                String line = String.join(" ", r.words);
                if (outline) outlined(g, font, line, x, y, scale, argb, 0.75f);
                else text(g, font, line, x, y, scale, argb, true);
            } else {
                for (String w : r.words) {
                    float wStart = charsSoFar / (float) totalChars;
                    float wEnd = (charsSoFar + w.length() + 1) / (float) totalChars;
                    // Word window as fractions of the total: words "ab" and "cde" give 3/7 and
                    // 4/7. At progress 0.5, "cde" is (0.5 - 0.43) / 0.57, about 0.125 swept.
                    float local = clamp01((progress - wStart) / Math.max(0.0001f, wEnd - wStart));
                    // lerpColor ignores alpha, so the row alpha is reapplied to the blended color.
                    int col = withAlpha(lerpColor(argb, gradient[0], local), a);
                    // Lift the word the sweep is currently passing over.
                    float lift = local > 0 && local < 1 ? -0.8f * scale * (float) Math.sin(local * Math.PI) : 0;
                    if (outline) outlined(g, font, w, x, y + lift, scale, col, 0.75f);
                    else text(g, font, w, x, y + lift, scale, col, true);
                    // Words are placed one at a time, advancing by the scaled word width plus a
                    // space to match the row width from wrap.
                    x += (font.width(w) + space) * scale;
                    charsSoFar += w.length() + 1;
                }
            }
            // Row spacing of 10 units times scale matches lineH, used for the heights in
            // drawLyrics.
            y += 10 * scale;
        }
    }
}
