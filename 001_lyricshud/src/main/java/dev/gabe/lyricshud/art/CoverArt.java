/*
 * Turns raw album-art bytes into a 128×128 opaque ARGB array plus an accent colour on a worker
 * thread, then passes it to the render thread through one volatile slot that tickRenderThread
 * drains once per frame. The upload copies the pixels into a NativeImage, wraps it in a
 * DynamicTexture and registers it under one fixed Identifier, so each new cover replaces the last
 * one in the texture manager. fetchItunes supplies the bytes for decode, decode's result goes to
 * offer, and textureFor returns the texture only while its track key matches the caller's; clear
 * releases it.
 */
package dev.gabe.lyricshud.art;

import com.mojang.blaze3d.platform.NativeImage;

import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.Match;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Album art: decode → crop to a square → downscale → dominant accent colour. Fetch/decode run
 * off-thread and hand over a {@link Decoded}; the registered {@link DynamicTexture} has to be
 * created ON THE RENDER THREAD, so {@link #tickRenderThread} does it once per change and callers
 * just use the ready Identifier.
 */
public final class CoverArt {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");

    /** The cover texture's size, in pixels. */
    public static final int SIZE = 128;

    /** A decoded, cropped, downscaled cover — built on the worker thread, consumed on the render thread. */
    public record Decoded(String trackKey, int[] argb, int accent) {
    }

    /**
     * Every cover is registered under this one identifier, so registering a new texture replaces
     * the previous cover instead of adding another texture.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("lyricshud", "cover");

    /** Render-thread state: the registered texture, which track it's FOR, its accent, and when it appeared. */
    private Identifier currentId;
    private String currentKey = "";
    /**
     * The only field written off the render thread; an atomic reference makes a worker's offer
     * visible to the next tick. It is a single slot, so if two covers arrive between ticks only the
     * later one is ever uploaded.
     */
    private final AtomicReference<Decoded> pending = new AtomicReference<>();
    /**
     * Used until the first upload succeeds; clear does not reset it, so the last cover's accent
     * stays after clear.
     */
    private int accent = 0xFF7FD1FF;
    /**
     * Holds System.nanoTime of the last successful upload, and stays 0 until one happens.
     */
    private long changedAtNanos;

    public int accent() {
        return accent;
    }

    public long changedAtNanos() {
        return changedAtNanos;
    }

    public String currentKey() {
        return currentKey;
    }

    /** Worker thread: hand over a decoded cover. Picked up on the next render-thread tick. */
    public void offer(Decoded d) {
        pending.set(d);
    }

    /** Render thread, once per frame: register/replace the texture if there's a new cover for this track. */
    public void tickRenderThread(String activeTrackKey) {
        // Take the slot's cover and empty it in one step, so the checks and the upload all see the
        // same cover and one a worker offers meanwhile waits for the next tick. The slot is emptied
        // before the track check, so a cover for the wrong track is discarded rather than retried.
        Decoded d = pending.getAndSet(null);
        if (d == null) return;
        // A null active key accepts any cover; otherwise a cover fetched for a track that is no
        // longer active is dropped.
        if (activeTrackKey != null && !activeTrackKey.equals(d.trackKey())) return; // a newer track won already
        NativeImage img = null;
        try {
            // Pixels are copied one at a time from the row-major array; for example x=3, y=2 reads
            // entry 2*128+3 = 259.
            img = new NativeImage(SIZE, SIZE, false);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    img.setPixel(x, y, d.argb()[y * SIZE + x]);
                }
            }
            DynamicTexture tex = new DynamicTexture(() -> "lyricshud cover", img);
            img = null; // DynamicTexture owns it now
            // The state fields below are set only after register returns, so a failure anywhere
            // above leaves the previous cover, key and accent in place.
            Minecraft.getInstance().getTextureManager().register(ID, tex);
            currentId = ID;
            currentKey = d.trackKey();
            accent = d.accent();
            changedAtNanos = System.nanoTime();
        } catch (Throwable t) {
            // img is still non-null only when the failure happened before the DynamicTexture took
            // it, so this closes just an image that was never handed over.
            if (img != null) img.close();
            LOG.warn("[LyricsHUD] could not upload cover art: {}", t.toString());
        }
    }

    /** The ready cover for this exact track, or null (nothing, or a different track's). */
    public Identifier textureFor(String trackKey) {
        // Null when nothing has been uploaded or the uploaded cover belongs to another track; a
        // null trackKey also gives null because equals is called on currentKey.
        return currentId != null && currentKey.equals(trackKey) ? currentId : null;
    }

    /** Render thread. Drops the registered texture. */
    public void clear() {
        if (currentId != null) {
            try {
                // Release failures are swallowed so the fields below are reset in every case.
                Minecraft.getInstance().getTextureManager().release(currentId);
            } catch (Throwable ignored) {
            }
            currentId = null;
            currentKey = "";
        }
    }

    /** Worker thread: decode raw bytes into a SIZE×SIZE center-cropped square + its accent colour. */
    public static Decoded decode(String trackKey, byte[] bytes) {
        try {
            // ImageIO.read returns null when no registered reader recognises the bytes; that and
            // any exception both end in null, which callers treat as no art.
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) return null;
            // Centre crop to the largest square that fits: a 600×400 image gives s=400, ox=100,
            // oy=0, keeping source columns 100 to 500.
            int s = Math.min(src.getWidth(), src.getHeight());
            int ox = (src.getWidth() - s) / 2;
            int oy = (src.getHeight() - s) / 2;
            BufferedImage dst = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Scales the s×s source square into the whole SIZE×SIZE destination in one call, using
            // the bicubic hint set above.
            g.drawImage(src, 0, 0, SIZE, SIZE, ox, oy, ox + s, oy + s, null);
            g.dispose();

            // Returns SIZE*SIZE ints with scanline stride SIZE, which is exactly the y*SIZE+x
            // layout tickRenderThread reads.
            int[] px = dst.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
            for (int i = 0; i < px.length; i++) {
                px[i] |= 0xFF000000; // opaque (some covers decode with stray alpha)
            }
            return new Decoded(trackKey, px, accentOf(px));
        } catch (Exception e) {
            LOG.debug("[LyricsHUD] art decode failed: {}", e.toString());
            return null;
        }
    }

    /**
     * The cover's DOMINANT colour — not its average (that's mud on most album art) but a
     * weighted hue histogram over the SATURATED pixels, taking the winning bucket's mean
     * colour, then clamped into a range that's legible on a dark card, can't go blinding/neon,
     * and still reads grey/white (a B&W cover stays B&W) when nothing in it is actually colourful.
     */
    public static int accentOf(int[] px) {
        // Hue from RGBtoHSB runs from 0 to 1, so multiplying by 36 picks one of 36 ten-degree
        // buckets.
        double[] weight = new double[36]; // 10° hue buckets
        double[] sumR = new double[36];
        double[] sumG = new double[36];
        double[] sumB = new double[36];
        float[] hsb = new float[3];
        // For a 128×128 cover this visits indices 0, 3, …, 16383, which is 5462 samples.
        for (int i = 0; i < px.length; i += 3) { // sample every third pixel
            int r = (px[i] >> 16) & 0xFF;
            int g = (px[i] >> 8) & 0xFF;
            int b = px[i] & 0xFF;
            Color.RGBtoHSB(r, g, b, hsb);
            if (hsb[2] < 0.15f) continue; // near-black: no colour
            // Example: saturation 0.8 and brightness 1.0 weigh 0.8²*1.0+0.01 = 0.65, while a pure
            // grey at full brightness weighs only 0.01; that small constant still lets an all-grey
            // cover fill a bucket.
            double w = hsb[1] * hsb[1] * hsb[2] + 0.01; // saturation² (and brightness): vivid beats dull
            // Math.min keeps the index at 35 should the hue reach 1.0.
            int bin = Math.min(35, (int) (hsb[0] * 36));
            weight[bin] += w;
            sumR[bin] += r * w;
            sumG[bin] += g * w;
            sumB[bin] += b * w;
        }
        // Only a strictly greater weight replaces best, so ties go to the lowest hue bucket.
        int best = 0;
        for (int i = 1; i < 36; i++) {
            if (weight[i] > weight[best]) best = i;
        }
        // Every counted pixel adds at least 0.01, so this is reached only when all samples were
        // near-black or px was empty.
        if (weight[best] <= 0) return 0xFFB0C4DE; // nothing usable anywhere: neutral light steel blue
        // The winning bucket's weighted mean RGB, so the accent comes from colours actually in the
        // cover, not from a pure hue.
        int r = (int) (sumR[best] / weight[best]);
        int g = (int) (sumG[best] / weight[best]);
        int b = (int) (sumB[best] / weight[best]);
        Color.RGBtoHSB(r, g, b, hsb);
        // Clamp saturation + brightness: legible on dark glass, no neon, never painfully dark.
        float sat = Math.min(0.85f, Math.max(0.35f, hsb[1]));
        // Brightness is raised to at least 0.85 but never lowered; saturation above is held
        // between 0.35 and 0.85, e.g. 0.95 becomes 0.85.
        float val = Math.max(0.85f, hsb[2]);
        // Tested against the unclamped saturation, so it overrides the 0.35 floor: a mean
        // saturation of 0.05 ends as 0.10, not 0.35.
        if (hsb[1] < 0.12f) sat = 0.10f; // basically grey: keep it grey
        // HSBtoRGB's alpha byte is masked off and replaced with full opacity.
        return 0xFF000000 | (Color.HSBtoRGB(hsb[0], sat, val) & 0xFFFFFF);
    }

    /**
     * Looks the song up on the iTunes Search API, scores the results against artist, title and
     * album, and downloads the best match's large artwork if it scores well enough (null = no art).
     */
    public static byte[] fetchItunes(String artist, String title, String album) {
        try {
            // The query uses only the main artist and cleaned title; the album is used only when
            // scoring the results.
            String term = Match.mainArtist(artist) + " " + Match.cleanTitle(title);
            com.google.gson.JsonElement e = Http.json(
                    "https://itunes.apple.com/search?entity=song&limit=5&term=" + Http.enc(term),
                    "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jordan)", null);
            if (e == null || !e.isJsonObject()) return null;
            com.google.gson.JsonArray results = e.getAsJsonObject().getAsJsonArray("results");
            String bestUrl = null;
            double bestScore = 0;
            for (com.google.gson.JsonElement r : results) {
                com.google.gson.JsonObject o = r.getAsJsonObject();
                if (!o.has("artworkUrl100")) continue;
                // Weights are artist 0.5, title 0.3, album 0.2; without an album or collectionName
                // a flat 0.1 is added instead. With artistSim 1.0, titleSim 0.2 and no album the
                // score is 0.5+0.06+0.1 = 0.66.
                double sc = Match.artistSim(artist, o.has("artistName") ? o.get("artistName").getAsString() : "") * 0.5
                        + Match.titleSim(title, o.has("trackName") ? o.get("trackName").getAsString() : "") * 0.3
                        + (album != null && o.has("collectionName")
                        ? Match.titleSim(album, o.get("collectionName").getAsString()) * 0.2 : 0.1);
                // Strictly greater, so among equal scores the earliest result wins, and because
                // bestScore starts at 0 a result scoring 0 never becomes best.
                if (sc > bestScore) {
                    bestScore = sc;
                    bestUrl = o.get("artworkUrl100").getAsString();
                }
            }
            // Even the best candidate is rejected below 0.55, so a weak match yields no art rather
            // than a wrong cover.
            if (bestUrl == null || bestScore < 0.55) return null;
            // Rewrites the size segment of the 100px artwork URL to request the 600px rendition; a
            // URL without that segment is fetched unchanged.
            return Http.bytes(bestUrl.replace("100x100bb", "600x600bb"));
        } catch (Exception ex) {
            LOG.debug("[LyricsHUD] iTunes art lookup failed: {}", ex.toString());
            return null;
        }
    }
}
