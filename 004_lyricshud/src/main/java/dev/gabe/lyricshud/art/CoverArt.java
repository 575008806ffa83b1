/*
 * Downloads, decodes and uploads album art for a track. A background thread calls fetchItunes for
 * image bytes, then decode, which crops and scales the image to SIZE×SIZE and computes an accent
 * colour with accentOf, then offer. The render thread calls tickRenderThread on each tick to take
 * the waiting result, turn it into a registered texture and update texture(), accent() and
 * currentKey(). The atomic pending slot is the only state the two threads share; everything
 * else is read and written on the render thread.
 */
package dev.gabe.lyricshud.art;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.Match;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Album art: fetched off-thread (iTunes Search API), decoded, center-cropped and
 * scaled to 128×128 ARGB with its accent colour extracted off-thread, then handed
 * over to be uploaded on the render thread (texture upload must happen there).
 */
public final class CoverArt {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    public static final int SIZE = 128;

    /** What a background fetch produced, waiting to be uploaded. */
    public record Decoded(String trackKey, int[] argb, int accent) {}

    /**
     * Each upload registers under a fresh id cover/N taken from counter, so the new texture never
     * reuses the name of the one it replaces.
     */
    private ResourceLocation currentId;
    private String currentKey = "";
    private int counter;

    /**
     * A single-slot handoff: the latest offer overwrites any result not yet taken, so only the
     * newest decode is ever uploaded.
     */
    private final AtomicReference<Decoded> pending = new AtomicReference<>();
    /**
     * Keeps the last uploaded art's accent; clear() does not reset it.
     */
    private int accent = 0xFF7FD1FF;
    private long changedAtNanos;

    public ResourceLocation texture() { return currentId; }
    public int accent() { return accent; }
    public long changedAtNanos() { return changedAtNanos; }
    public String currentKey() { return currentKey; }

    /** Background thread drops a decoded image here. */
    public void offer(Decoded decoded) { pending.set(decoded); }

    /** Render thread: upload any pending art. Ignores stale results. */
    public void tickRenderThread(String activeTrackKey) {
        // Take the slot's result and empty it in one step, so the checks and the upload all use the
        // same result and a newer offer is kept for the next tick.
        Decoded decoded = pending.getAndSet(null);
        if (decoded == null) return;
        // A result for a different track is dropped. A null active key accepts any result.
        if (activeTrackKey != null && !activeTrackKey.equals(decoded.trackKey())) return;
        try {
            NativeImage img = new NativeImage(SIZE, SIZE, false);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    int c = decoded.argb()[y * SIZE + x]; // A R G B
                    // NativeImage wants ABGR: A | B<<16 | G<<8 | R
                    img.setPixelRGBA(x, y, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
                }
            }
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("lyricshud", "cover/" + (counter++));
            DynamicTexture tex = new DynamicTexture(img);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            // The new texture is registered before the old one is released. clear() also resets
            // currentKey, so the fields below must be set after it.
            clear();
            currentId = id;
            currentKey = decoded.trackKey();
            accent = decoded.accent();
            changedAtNanos = System.nanoTime();
        } catch (Throwable t) {
            LOG.warn("[LyricsHUD] could not upload cover art: {}", t.toString());
        }
    }

    public void clear() {
        if (currentId != null) {
            try { Minecraft.getInstance().getTextureManager().release(currentId); }
            catch (Throwable ignored) {}
            currentId = null;
            currentKey = "";
        }
    }

    /** Heavy work — safe on background threads. */
    public static Decoded decode(String trackKey, byte[] bytes) {
        try {
            // ImageIO.read returns null when no reader recognises the bytes; that case returns
            // null like any other failure.
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) return null;
            // Takes the largest centred square, e.g. 300×200 gives s=200, ox=50, oy=0, which is
            // then scaled to 128×128.
            int s = Math.min(src.getWidth(), src.getHeight());
            int ox = (src.getWidth() - s) / 2, oy = (src.getHeight() - s) / 2;
            BufferedImage dst = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, SIZE, SIZE, ox, oy, ox + s, oy + s, null);
            g.dispose();
            int[] px = dst.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
            // Forces alpha to opaque so transparent areas do not come out as holes.
            for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000;
            return new Decoded(trackKey, px, accentOf(px));
        } catch (Exception e) {
            LOG.debug("[LyricsHUD] art decode failed: {}", e.toString());
            return null;
        }
    }

    /** Chroma-weighted hue histogram → a saturated, brightened accent colour. */
    public static int accentOf(int[] px) {
        // 36 hue bins of 10° each, with weighted colour sums per bin so the winning bin's average
        // colour can be recovered.
        double[] weight = new double[36], sumR = new double[36], sumG = new double[36], sumB = new double[36];
        float[] hsb = new float[3];
        // Samples every third pixel to cut the cost.
        for (int i = 0; i < px.length; i += 3) {
            int r = (px[i] >> 16) & 255, g = (px[i] >> 8) & 255, b = px[i] & 255;
            Color.RGBtoHSB(r, g, b, hsb);
            if (hsb[2] < 0.15f) continue; // skip near-black
            // Favours vivid, bright pixels: sat 0.8 and bright 0.5 give 0.8²·0.5+0.01 = 0.33. The
            // +0.01 still counts grey pixels a little.
            double w = hsb[1] * hsb[1] * hsb[2] + 0.01;
            // Hue 1.0 would give bin 36, so it is clamped to 35.
            int bin = Math.min(35, (int) (hsb[0] * 36));
            weight[bin] += w; sumR[bin] += r * w; sumG[bin] += g * w; sumB[bin] += b * w;
        }
        int best = 0;
        for (int i = 1; i < 36; i++) if (weight[i] > weight[best]) best = i;
        // Every sample adds at least 0.01, so this holds only when every sampled pixel was skipped
        // as near-black.
        if (weight[best] <= 0) return 0xFFB0C4DE; // nothing usable → soft blue-gray
        int r = (int) (sumR[best] / weight[best]), g = (int) (sumG[best] / weight[best]), b = (int) (sumB[best] / weight[best]);
        Color.RGBtoHSB(r, g, b, hsb);
        // Saturation is clamped to 0.35–0.85 and brightness is raised to at least 0.85, so the
        // accent stays readable.
        float sat = Math.min(0.85f, Math.max(0.35f, hsb[1]));
        float val = Math.max(0.85f, hsb[2]);
        if (hsb[1] < 0.12f) sat = 0.1f; // genuinely gray art → nearly gray accent
        return 0xFF000000 | (Color.HSBtoRGB(hsb[0], sat, val) & 0xFFFFFF);
    }

    /** iTunes Search API lookup → best-scoring artwork image bytes, or null. Blocking. */
    public static byte[] fetchItunes(String artist, String title, String album) {
        try {
            String term = Match.mainArtist(artist) + " " + Match.cleanTitle(title);
            JsonElement e = Http.json(
                    "https://itunes.apple.com/search?entity=song&limit=5&term=" + Http.enc(term),
                    "LyricsHUD/1.0.0 (Minecraft Fabric client mod by example)", null);
            if (e == null || !e.isJsonObject()) return null;
            JsonArray results = e.getAsJsonObject().getAsJsonArray("results");
            String bestUrl = null;
            double bestScore = 0;
            for (JsonElement r : results) {
                JsonObject o = r.getAsJsonObject();
                if (!o.has("artworkUrl100")) continue;
                // Weights are artist 0.5, title 0.3 and album 0.2. With no album, or no
                // collectionName, a flat 0.1 is added instead, e.g. similarities 1.0 and 0.5 with
                // no album score 0.5+0.15+0.1 = 0.75.
                double sc = Match.artistSim(artist, o.has("artistName") ? o.get("artistName").getAsString() : "") * 0.5
                        + Match.titleSim(title, o.has("trackName") ? o.get("trackName").getAsString() : "") * 0.3
                        + (album != null && o.has("collectionName")
                            ? Match.titleSim(album, o.get("collectionName").getAsString()) * 0.2 : 0.1);
                if (sc > bestScore) { bestScore = sc; bestUrl = o.get("artworkUrl100").getAsString(); }
            }
            // bestScore starts at 0, so only a positive score is kept, and it must also reach
            // 0.55.
            if (bestUrl == null || bestScore < 0.55) return null;
            // Asks for the larger rendition by rewriting the size token. A URL without that token
            // is fetched unchanged.
            return Http.bytes(bestUrl.replace("100x100bb", "600x600bb"));
        } catch (Exception ex) {
            LOG.debug("[LyricsHUD] iTunes art lookup failed: {}", ex.toString());
            return null;
        }
    }
}
