/*
 * Turns downloaded cover images into a 128×128 opaque pixel array with an accent colour, and
 * passes it to the render thread for upload as one reusable texture. Fetching and decoding are
 * static and run off the render thread, and their result goes through offer into a volatile single
 * slot where the newest Decoded replaces any earlier one. tickRenderThread empties that slot,
 * drops art for a track that is no longer active, and on success updates the current key, accent
 * and change time together. textureFor and clear then read and reset that state on the render
 * thread.
 */
package dev.gabe.lyricshud.art;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.Match;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Cover art: decoding, the accent colour taken from it, and the GPU texture.
public final class CoverArt {
	private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
	/**
	 * Also fixes the argb length at SIZE*SIZE = 16384 entries in row-major order, which
	 * tickRenderThread indexes as y*SIZE+x.
	 */
	public static final int SIZE = 128;

	/** Decoded, center-square-cropped and downsampled pixels plus their accent. */
	public record Decoded(String trackKey, int[] argb, int accent) {}

	private static final class_2960 ID = class_2960.method_60655("lyricshud", "cover");
	/**
	 * Only ever null or ID; non-null means a texture is registered under ID.
	 */
	private class_2960 currentId;
	private String currentKey = "";
	/**
	 * Atomic so that a Decoded offered from a worker thread is seen by the render thread's read.
	 */
	private final AtomicReference<Decoded> pending = new AtomicReference<>();
	private int accent = 0xFF7FD1FF; // fallback until art decodes
	/**
	 * Stays 0 until the first successful upload.
	 */
	private long changedAtNanos;   // bumped on every successful swap

	public int accent() { return accent; }
	public long changedAtNanos() { return changedAtNanos; }
	public String currentKey() { return currentKey; }

	/** Called from any thread; only the latest wins. */
	public void offer(Decoded d) { pending.set(d); }

	/** Render thread: upload the newest pending art, if it is for the active track. */
	public void tickRenderThread(String activeTrackKey) {
		// Taken and emptied in one step, so each Decoded is either uploaded or dropped exactly
		// once.
		Decoded d = pending.getAndSet(null);
		if (d == null) return;
		// A null active key accepts whatever art is pending.
		if (activeTrackKey != null && !activeTrackKey.equals(d.trackKey())) return; // stale
		class_1011 img = null;
		try {
			img = new class_1011(SIZE, SIZE, false);
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++) img.method_61941(x, y, d.argb()[y * SIZE + x]);
			class_1043 tex = new class_1043(() -> "lyricshud cover", img);
			// Clearing img stops the catch block from closing an image the texture now owns.
			img = null; // ownership transferred to the texture
			// One identifier is reused across swaps; registering replaces the texture in place.
			class_310.method_1551().method_1531().method_4616(ID, tex);
			currentId = ID;
			currentKey = d.trackKey();
			accent = d.accent();
			changedAtNanos = System.nanoTime();
		} catch (Throwable t) {
			// img is non-null here only if the failure came before the texture took the image.
			if (img != null) img.close();
			LOG.warn("[LyricsHUD] could not upload cover art: {}", t.toString());
		}
	}

	/** The cover texture for the given track; null if none is loaded for it. */
	public class_2960 textureFor(String trackKey) {
		// A texture left from an earlier track yields null, because the key must match as well.
		return (currentId != null && currentKey.equals(trackKey)) ? currentId : null;
	}

	/** Drop the texture; render thread only. */
	public void clear() {
		if (currentId != null) {
			// Release failures are ignored, and the id and key are reset either way.
			try { class_310.method_1551().method_1531().method_4615(currentId); }
			catch (Throwable ignored) {}
			currentId = null;
			currentKey = "";
		}
	}

	/** bytes in, (crop, scale, accent) out. */
	public static Decoded decode(String trackKey, byte[] bytes) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
			// ImageIO returns null for formats it cannot read; that case and any exception both
			// return null.
			if (src == null) return null;
			// Centre-square crop: a 600×400 source gives s=400, ox=100, oy=0.
			int s = Math.min(src.getWidth(), src.getHeight());
			int ox = (src.getWidth() - s) / 2, oy = (src.getHeight() - s) / 2;
			BufferedImage dst = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(src, 0, 0, SIZE, SIZE, ox, oy, ox + s, oy + s, null);
			g.dispose();
			int[] px = dst.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
			// Forcing opacity means transparent regions upload as solid colour.
			for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000; // force opaque
			return new Decoded(trackKey, px, accentOf(px));
		} catch (Exception e) {
			LOG.debug("[LyricsHUD] art decode failed: {}", e.toString());
			return null;
		}
	}

	// --- accent heuristic (no GL) --------------------------------------------

	/** Dominant "interesting" hue, boosted to be legible on dark. */
	public static int accentOf(int[] px) {
		final int BINS = 36; // 10-degree hue bins
		double[] w = new double[BINS];
		double[] sr = new double[BINS], sg = new double[BINS], sb = new double[BINS];
		float[] hsb = new float[3];
		// stride 3 is plenty for a 128-square chroma scan and keeps the mix fast
		for (int i = 0; i < px.length; i += 3) {
			int r = (px[i] >> 16) & 0xFF, g = (px[i] >> 8) & 0xFF, b = px[i] & 0xFF;
			Color.RGBtoHSB(r, g, b, hsb);
			if (hsb[2] < 0.15f) continue;                   // skip near-black pixels
			// A fully saturated, fully bright pixel weighs 1.01 and a bright grey one 0.01, so
			// coloured pixels dominate, but grey-only art still fills bins.
			double weight = (hsb[1] * hsb[1]) * hsb[2] + 0.01; // saturation^2-weighted, faint floor
			// The min guards a hue of exactly 1.0, which would otherwise index bin 36.
			int bin = Math.min(BINS - 1, (int) (hsb[0] * BINS));
			w[bin] += weight; sr[bin] += r * weight; sg[bin] += g * weight; sb[bin] += b * weight;
		}
		int best = 0;
		for (int i = 1; i < BINS; i++) if (w[i] > w[best]) best = i;
		// The weight is 0 only when every sampled pixel was skipped as near-black.
		if (w[best] <= 0) return 0xFFB0C4DE; // no usable pixels: pale steel blue
		// The result is the weight-averaged colour of the pixels in the winning hue bin.
		int r = (int) (sr[best] / w[best]), g = (int) (sg[best] / w[best]), b = (int) (sb[best] / w[best]);
		Color.RGBtoHSB(r, g, b, hsb);
		// boost: clamp into the legible band so it reads over dark backgrounds
		float s = Math.min(0.85f, Math.max(0.35f, hsb[1]));
		float v = Math.max(0.85f, hsb[2]);
		if (hsb[1] < 0.12f) s = 0.1f; // washed-out art stays pale, not muddy
		return 0xFF000000 | (Color.HSBtoRGB(hsb[0], s, v) & 0xFFFFFF);
	}

	// --- providers (network; only call off the render thread) ---------------

	/** iTunes Search API. Returns image bytes or null. */
	public static byte[] fetchItunes(String artist, String title, String album) {
		try {
			// Only artist and title form the query; album is used just for scoring.
			String term = Match.mainArtist(artist) + " " + Match.cleanTitle(title);
			JsonElement e = Http.json("https://itunes.apple.com/search?entity=song&limit=5&term="
					+ Http.enc(term), "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null);
			if (e == null || !e.isJsonObject()) return null;
			JsonArray results = e.getAsJsonObject().getAsJsonArray("results");
			String bestUrl = null; double bestScore = 0;
			// If the response has no results array, getAsJsonArray gives null, the loop throws,
			// and the catch returns null.
			for (JsonElement r : results) {
				JsonObject o = r.getAsJsonObject();
				if (!o.has("artworkUrl100")) continue;
				// Weights are 0.5 artist, 0.3 title and 0.2 album, or a flat 0.1 when album data
				// is missing; artist 0.8 and title 0.6 with no album score 0.4+0.18+0.1=0.68,
				// which passes the 0.55 cut.
				double sc = Match.artistSim(artist, o.has("artistName") ? o.get("artistName").getAsString() : "") * 0.5
						+ Match.titleSim(title, o.has("trackName") ? o.get("trackName").getAsString() : "") * 0.3
						+ (album != null && o.has("collectionName")
								? Match.titleSim(album, o.get("collectionName").getAsString()) * 0.2 : 0.1);
				if (sc > bestScore) { bestScore = sc; bestUrl = o.get("artworkUrl100").getAsString(); }
			}
			if (bestUrl == null || bestScore < 0.55) return null;
			// If the size token is not in the URL, replace leaves it unchanged and the 100px art
			// is fetched instead.
			return Http.bytes(bestUrl.replace("100x100bb", "600x600bb")); // 600px art; we crop to 128
		} catch (Exception ex) {
			LOG.debug("[LyricsHUD] iTunes art lookup failed: {}", ex.toString());
			return null;
		}
	}
}
