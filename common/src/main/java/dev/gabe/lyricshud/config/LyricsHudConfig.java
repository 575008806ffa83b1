/*
 * Holds every user-facing setting as public fields that Gson serialises to lyricshud.json in the
 * given config directory. load reads the file or falls back to defaults, sanitize repairs nulls
 * and out-of-range numbers, and save immediately writes the result back. The file path lives in a
 * static field that load sets, so save does nothing until load has run. The nested enums carry
 * display labels, applyThemePreset overwrites a group of look fields at once, and the providers
 * and offsets maps are read through helpers with defaults.
 */
package dev.gabe.lyricshud.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.gabe.lyricshud.friends.ListenService;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every user-facing setting. Saved atomically (tmp + move) so a crash can't truncate it, and
 * sanitised on load so a hand-edit can't NaN it.
 */
public final class LyricsHudConfig {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Gson skips static and transient fields, so the path never reaches the JSON; being static it
     * is shared by every instance, including the defaults instance sanitize creates.
     */
    private static Path file;

    /**
     * Constants are saved by name; Gson decodes an unrecognised saved name to null, which sanitize
     * then replaces with the default.
     */
    public enum Theme {
        GLASS("Glass"), MINIMAL("Minimal"), KARAOKE("Karaoke"), BIG_CENTER("Big Center"), SUBTITLES("Subtitles");
        public final String label;

        Theme(String l) {
            label = l;
        }
    }

    public enum WorldStyle {
        MIX("Mix"), LINES("Lines"), WORDS("Words");
        public final String label;

        WorldStyle(String l) {
            label = l;
        }
    }

    public enum WorldColor {
        ART("Cover art", 0), WHITE("White", 0xFFFFFF), GOLD("Gold", 0xFFC940),
        CYAN("Cyan", 0x40E0FF), PINK("Pink", 0xFF6FC8), LIME("Lime", 0x9BFF4A),
        PURPLE("Purple", 0xB37CFF), RED("Red", 0xFF5050);
        public final String label;
        /** 0 means: follow the cover. */
        public final int rgb;

        WorldColor(String l, int rgb) {
            label = l;
            this.rgb = rgb;
        }
    }

    public enum ExitAnim {
        FLOAT("Float up"), SHATTER("Shatter"), FALL("Fall"), FADE("Fade");
        public final String label;

        ExitAnim(String l) {
            label = l;
        }
    }

    public enum Anim {
        SLIDE("Slide"), FADE("Fade"), POP("Pop"), NONE("None");
        public final String label;

        Anim(String l) {
            label = l;
        }
    }

    public enum Align {LEFT, CENTER, RIGHT}

    // ---- On / off ----
    public boolean enabled = true;
    public Theme theme = Theme.GLASS;
    public Anim animation = Anim.SLIDE;
    public Align align = Align.CENTER;

    // ---- Panel position + size (normalised 0..1 of the screen) ----
    public float panelX = 1.0f;   // right edge by default
    public float panelY = 0.30f;
    /**
     * sanitize clamps both scales to 0.5..3 and both panel coordinates to 0..1.
     */
    public float panelScale = 1.0f;

    // ---- Lyrics placement + look ----
    public float lyricsX = 0.5f;
    public float lyricsY = 0.62f;
    public float lyricsScale = 1.0f;

    // ---- What's on the panel ----
    public boolean showPanel = true;
    public boolean showArt = true;
    public boolean showTitle = true;
    public boolean showArtist = true;
    public boolean showProgress = true;
    public boolean showLyrics = true;
    /** The context lines before and after the current one. */
    public boolean showPrev = true;
    public boolean showNext = true;

    // ---- Word-by-word karaoke ----
    public boolean karaoke = true;

    // ---- Source label ----
    public boolean showSource = true;

    // ---- Accent colour: follow the cover art ----
    public boolean useAccent = true;
    public boolean hintShown = false;

    // ---- world lyrics ----
    /** Draw the lyrics in the world. */
    public boolean worldMode = true;
    public boolean worldWalls = true;
    public boolean worldParticles = true;
    public boolean worldCard = false;
    /** Paint the current cover art behind the hotbar. */
    public boolean hotbarArt = true;
    public boolean xpSongBar = true;
    /** How world lyrics are split: mixed, whole lines or single words. */
    public WorldStyle worldStyle = WorldStyle.MIX;
    /** The world text colour, or ART to follow the cover. */
    public WorldColor worldColor = WorldColor.ART;
    /** How a finished line leaves: float up, shatter, fall or fade. */
    public ExitAnim worldExit = ExitAnim.FLOAT;
    public float worldScale = 1.0f;
    public float worldDistance = 4.2f;
    public float worldHeight = 0.85f;
    public float worldDepth = 0.030f;
    public float worldGlow = 0.45f;
    public float worldTint = 0.15f;
    public float worldOpacity = 1.0f;
    public boolean worldGrowFar = true;
    public boolean worldHideCombat = true;
    public boolean worldFaceYou = true;
    public boolean worldNotes = true;
    public boolean worldFlyFollow = true;

    // ---- Look ----
    public float opacity = 0.85f;
    /**
     * An int, so sanitize clamps it without any NaN check: 50 becomes 120 and 900 becomes 600.
     */
    public int maxWidth = 320;
    public float fontScale = 1.5f;
    public boolean hideInChat = false;
    public boolean hideInMenus = true;
    public boolean hideWhenPaused = false;

    // ---- friends ----
    public boolean friendsEnabled = true;
    /** Share what you're listening to with other mod users around you. */
    public boolean shareListening = false;
    /** The badges over shared-listening players. */
    public boolean showBadges = true;
    public boolean shareToastShown = false;
    /** Which listening source to use. */
    public ListenService listenService = ListenService.AUTO;
    /** The relay the music-sharing session talks to. */
    public String relayUrl = "wss://lyrics-hud-relay.example";

    // ---- sources: per-provider toggles (keys = the app's provider ids) ----
    public Map<String, Boolean> providers = new LinkedHashMap<>(Map.of(
            "lrclib", true, "netease", true, "kugou", true, "qqmusic", true, "lyricsovh", true));

    /** Per-song timing offsets in ms (song key → ms). */
    public Map<String, Integer> offsets = new LinkedHashMap<>();

    /**
     * Ids missing from the map count as enabled.
     */
    public boolean providerEnabled(String id) {
        return providers.getOrDefault(id, true);
    }

    /**
     * Songs without an entry have offset 0.
     */
    public int offsetFor(String songKey) {
        return offsets.getOrDefault(songKey, 0);
    }

    public void setOffset(String songKey, int ms) {
        // Zero is never stored: setting 0 removes the entry, so the saved map lists only songs
        // with a real offset and offsetFor still returns 0 for them.
        if (ms == 0) offsets.remove(songKey);
        else offsets.put(songKey, ms);
    }

    // ---- persistence ----

    public static LyricsHudConfig load(Path configDir) {
        // The path is stored before reading so the save below, and every later save, target it
        // even when reading fails.
        file = configDir.resolve("lyricshud.json");
        LyricsHudConfig c = null;
        try {
            if (Files.exists(file)) {
                // Gson builds the object through the no-arg constructor, so fields absent from the
                // JSON keep their initialiser defaults; empty content yields null, which falls
                // through to a fresh instance below.
                c = GSON.fromJson(Files.readString(file), LyricsHudConfig.class);
            }
        } catch (Exception e) {
            LOG.warn("[LyricsHUD] could not read config, using defaults: {}", e.toString());
            try {
                // Keeps the unreadable content as lyricshud.json.broken, replacing any earlier
                // backup, before the save below overwrites the original with defaults.
                Files.copy(file, file.resolveSibling("lyricshud.json.broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
        if (c == null) c = new LyricsHudConfig();
        // Runs on every load, fresh defaults included, so the saved file is always the repaired
        // version.
        c.sanitize();
        c.save(); // write back a complete file (new fields gain their defaults)
        return c;
    }

    /**
     * Repairs a loaded config: null enums and maps get defaults, null map entries are dropped,
     * missing providers are added, and numbers are clamped into range (non-finite ones reset).
     */
    public void sanitize() {
        // A default instance supplies every fallback, so each default value is written once, in
        // the field initialisers.
        LyricsHudConfig d = new LyricsHudConfig();
        if (theme == null) theme = Theme.GLASS;
        if (animation == null) animation = Anim.SLIDE;
        if (align == null) align = Align.CENTER;
        if (worldStyle == null) worldStyle = WorldStyle.MIX;
        if (worldColor == null) worldColor = WorldColor.ART;
        if (worldExit == null) worldExit = ExitAnim.FLOAT;
        if (providers == null) providers = new LinkedHashMap<>();
        // A JSON null value would make providerEnabled's getOrDefault return null and fail when
        // unboxed to boolean, so such entries are dropped.
        providers.values().removeIf(java.util.Objects::isNull);
        // The known ids come back as enabled if missing; ids not in this list are kept as they
        // are.
        for (String id : new String[]{"lrclib", "netease", "kugou", "qqmusic", "lyricsovh"}) {
            providers.putIfAbsent(id, true);
        }
        if (offsets == null) offsets = new LinkedHashMap<>();
        offsets.keySet().removeIf(java.util.Objects::isNull);
        // Same reason as above: a null value would fail unboxing in offsetFor.
        offsets.values().removeIf(java.util.Objects::isNull);
        // A missing relay, or one on the old host, is replaced by the default.
        if (relayUrl == null || relayUrl.isBlank()
                || relayUrl.contains("//lyrics-hud-relay-legacy.example")) {
            relayUrl = d.relayUrl;
        }
        if (listenService == null) listenService = ListenService.AUTO;

        // Clamp every scalar into its range; NaN/Infinity fall back to the default.
        panelX = range(panelX, 0f, 1f, d.panelX);
        // Example: panelY 1.4 becomes 1.0, while NaN becomes the default 0.30.
        panelY = range(panelY, 0f, 1f, d.panelY);
        lyricsX = range(lyricsX, 0f, 1f, d.lyricsX);
        lyricsY = range(lyricsY, 0f, 1f, d.lyricsY);
        panelScale = range(panelScale, 0.5f, 3f, d.panelScale);
        lyricsScale = range(lyricsScale, 0.5f, 3f, d.lyricsScale);
        opacity = range(opacity, 0f, 1f, d.opacity);
        fontScale = range(fontScale, 1f, 3.5f, d.fontScale);
        maxWidth = Math.max(120, Math.min(600, maxWidth));
        worldScale = range(worldScale, 0.5f, 2f, d.worldScale);
        // Example: 10 becomes 7 and 1 becomes 2.5.
        worldDistance = range(worldDistance, 2.5f, 7f, d.worldDistance);
        worldHeight = range(worldHeight, 0f, 2f, d.worldHeight);
        worldDepth = range(worldDepth, 0f, 0.12f, d.worldDepth);
        worldGlow = range(worldGlow, 0f, 1f, d.worldGlow);
        worldTint = range(worldTint, 0f, 1f, d.worldTint);
        worldOpacity = range(worldOpacity, 0.3f, 1f, d.worldOpacity);
    }

    /** Clamps v into [min, max]; a non-finite value becomes def. */
    private static float range(float v, float min, float max, float def) {
        if (!Float.isFinite(v)) return def; // NaN fails every comparison — it must be caught FIRST
        return Math.max(min, Math.min(max, v));
    }

    /** Atomic: write a temp file, then move — never truncate the live config in place. Best-effort. */
    public void save() {
        // Nothing is written before load has set the path.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file first means a failed write leaves the live config
            // untouched.
            Path tmp = file.resolveSibling("lyricshud.json.tmp");
            Files.writeString(tmp, GSON.toJson(this));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Failures are only logged; the in-memory settings stay as they are.
            LOG.warn("[LyricsHUD] could not save config: {}", e.toString());
        }
    }

    /** Apply a theme preset's look settings (alignment, position, font scale, opacity). */
    public void applyThemePreset(Theme t) {
        // Only the fields set in each case change; panel position, scales and the rest keep their
        // values. KARAOKE turns karaoke on and SUBTITLES turns showPrev off, and no preset turns
        // them back. The method does not save, so the caller must call save to persist the change.
        theme = t;
        switch (t) {
            case GLASS -> {
                align = Align.CENTER;
                lyricsX = 0.5f;
                lyricsY = 0.62f;
                fontScale = 1.5f;
                opacity = 0.85f;
            }
            case MINIMAL -> {
                align = Align.LEFT;
                lyricsX = 0.02f;
                lyricsY = 0.58f;
                fontScale = 1.25f;
                opacity = 0.0f;
            }
            case KARAOKE -> {
                align = Align.CENTER;
                lyricsX = 0.5f;
                lyricsY = 0.66f;
                fontScale = 1.75f;
                karaoke = true;
                opacity = 0.60f;
            }
            case BIG_CENTER -> {
                align = Align.CENTER;
                lyricsX = 0.5f;
                lyricsY = 0.38f;
                fontScale = 2.5f;
                opacity = 0.0f;
            }
            case SUBTITLES -> {
                align = Align.CENTER;
                lyricsX = 0.5f;
                lyricsY = 0.70f;
                fontScale = 1.25f;
                showPrev = false;
                opacity = 0.75f;
            }
        }
    }
}
