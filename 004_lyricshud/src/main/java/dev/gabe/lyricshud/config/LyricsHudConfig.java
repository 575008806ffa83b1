/*
 * Holds every persisted setting as public fields, and reads and writes them as pretty-printed JSON
 * through Gson. load must run first: it records the file path in a static field, fills in anything
 * null or missing, and saves the result straight away. After that, save writes the current state
 * to the same path. Per-song timing offsets and the enabled state of each lyric source live in
 * maps keyed by string. applyThemePreset changes only the fields each preset lists.
 */
package dev.gabe.lyricshud.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** All persisted settings, serialized as JSON to lyricshud.json in the config directory. */
public final class LyricsHudConfig {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public enum Theme {
        GLASS("Glass"), MINIMAL("Minimal"), KARAOKE("Karaoke"), BIG_CENTER("Big Center"), SUBTITLES("Subtitles");
        public final String label;
        Theme(String label) { this.label = label; }
    }
    public enum WorldStyle {
        MIX("Mix"), LINES("Lines"), WORDS("Words");
        public final String label;
        WorldStyle(String label) { this.label = label; }
    }
    /** World text colour; ART has no fixed RGB value. */
    public enum WorldColor {
        /**
         * ART's rgb is 0, so callers must handle ART separately rather than use its rgb as a
         * colour.
         */
        ART("Cover art", 0), WHITE("White", 0xFFFFFF), GOLD("Gold", 0xFFC940),
        CYAN("Cyan", 0x40E0FF), PINK("Pink", 0xFF6FC8), LIME("Lime", 0x9BFF4A),
        PURPLE("Purple", 0xB37CFF), RED("Red", 0xFF5050);
        public final String label;
        public final int rgb;
        WorldColor(String label, int rgb) { this.label = label; this.rgb = rgb; }
    }
    /** How a world lyric line leaves. */
    public enum ExitAnim {
        FLOAT("Float up"), SHATTER("Shatter"), FALL("Fall"), FADE("Fade");
        public final String label;
        ExitAnim(String label) { this.label = label; }
    }
    public enum Anim {
        SLIDE("Slide"), FADE("Fade"), POP("Pop"), NONE("None");
        public final String label;
        Anim(String label) { this.label = label; }
    }
    public enum Align { LEFT, CENTER, RIGHT }

    // --- HUD placement / look ---
    public boolean enabled = true;
    public Theme theme = Theme.GLASS;
    public Anim animation = Anim.SLIDE;
    public Align align = Align.CENTER;
    public float panelX = 1.0f, panelY = 0.3f;   // panel anchor
    public float panelScale = 1.0f;
    public float lyricsX = 0.5f, lyricsY = 0.62f; // lyric block anchor
    public float lyricsScale = 1.0f;
    public boolean showPanel = true;
    public boolean showArt = true;
    public boolean showTitle = true;
    public boolean showArtist = true;
    public boolean showProgress = true;
    public boolean showLyrics = true;
    public boolean showPrev = true;
    public boolean showNext = true;
    public boolean karaoke = true;               // karaoke word-fill
    public boolean showSource = true;            // lyric source tag
    public boolean useAccent = true;             // use the cover art's accent colour
    public boolean hintShown = false;            // first-launch tip shown
    public boolean worldMode = true;             // lyrics shown in the world
    public boolean worldWalls = true;
    public boolean worldParticles = true;
    public boolean worldCard = false;            // cover-art card in the world
    public boolean hotbarArt = true;
    public boolean xpSongBar = true;             // XP bar shows song progress
    public WorldStyle worldStyle = WorldStyle.MIX;
    public WorldColor worldColor = WorldColor.ART;
    public ExitAnim worldExit = ExitAnim.FLOAT;
    public float worldScale = 1.0f;              // text size inside the world
    public float worldDistance = 4.2f;           // blocks in front of you
    public float worldHeight = 0.85f;
    public float worldDepth = 0.03f;
    public float worldGlow = 0.45f;
    public float worldTint = 0.15f;
    public float worldOpacity = 1.0f;
    public boolean worldGrowFar = true;          // letters grow with distance
    public boolean worldHideCombat = true;       // hide world lyrics in combat
    public boolean worldFaceYou = true;          // lines turn to face you
    public boolean worldNotes = true;            // music notes
    public boolean worldFlyFollow = true;        // keep up when you fly
    public float opacity = 0.85f;
    public int maxWidth = 320;
    public float fontScale = 1.5f;

    // --- behaviour ---
    public boolean hideInChat = false;
    public boolean hideInMenus = true;
    public boolean hideWhenPaused = false;

    // --- lyric sources ---
    public Map<String, Boolean> providers = new LinkedHashMap<>(Map.of(
            "lrclib", true, "netease", true, "kugou", true, "qqmusic", true, "lyricsovh", true));
    public Map<String, Integer> offsets = new LinkedHashMap<>(); // per-song timing offset, ms

    /**
     * A source id not in the map counts as enabled.
     */
    public boolean providerEnabled(String id) { return providers.getOrDefault(id, true); }
    public int offsetFor(String songKey) { return offsets.getOrDefault(songKey, 0); }
    /**
     * Zero removes the entry, so offsetFor still returns 0 for it and the stored map holds only
     * non-zero offsets.
     */
    public void setOffset(String songKey, int ms) {
        if (ms == 0) offsets.remove(songKey); else offsets.put(songKey, ms);
    }

    // --- load / save ---
    private static transient Path file;

    public static LyricsHudConfig load(Path configDir) {
        file = configDir.resolve("lyricshud.json");
        LyricsHudConfig c = null;
        try {
            // Gson builds the object with the no-argument constructor, so fields absent from the
            // file keep their initializer values.
            if (Files.exists(file)) c = GSON.fromJson(Files.readString(file), LyricsHudConfig.class);
        } catch (Exception e) {
            LOG.warn("[LyricsHUD] could not read config, using defaults: {}", e.toString());
        }
        if (c == null) c = new LyricsHudConfig();
        // An explicit null or an unrecognised enum name in the file leaves the field null, so each
        // enum falls back to its default.
        if (c.theme == null) c.theme = Theme.GLASS;
        if (c.animation == null) c.animation = Anim.SLIDE;
        if (c.align == null) c.align = Align.CENTER;
        if (c.worldStyle == null) c.worldStyle = WorldStyle.MIX;
        if (c.worldColor == null) c.worldColor = WorldColor.ART;
        if (c.worldExit == null) c.worldExit = ExitAnim.FLOAT;
        if (c.providers == null) c.providers = new LinkedHashMap<>();
        // putIfAbsent adds source ids missing from the file and keeps any the user set to false.
        for (String id : new String[]{"lrclib", "netease", "kugou", "qqmusic", "lyricsovh"}) c.providers.putIfAbsent(id, true);
        if (c.offsets == null) c.offsets = new LinkedHashMap<>();
        // Writes the normalised config back, creating the file on first run.
        c.save();
        return c;
    }

    public void save() {
        if (file == null) return;
        try {
            // Creates the config directory if it does not exist yet, so the first save can
            // succeed.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
        } catch (Exception e) {
            LOG.warn("[LyricsHUD] could not save config: {}", e.toString());
        }
    }

    /** Applies a theme preset's layout + look. */
    public void applyThemePreset(Theme preset) {
        // Presets do not save. KARAOKE forces karaoke on and SUBTITLES turns showPrev off, and no
        // preset turns either of them back.
        theme = preset;
        switch (preset) {
            case GLASS -> { align = Align.CENTER; lyricsX = 0.5f; lyricsY = 0.62f; fontScale = 1.5f; opacity = 0.85f; }
            case MINIMAL -> { align = Align.LEFT; lyricsX = 0.02f; lyricsY = 0.58f; fontScale = 1.25f; opacity = 0.0f; }
            case KARAOKE -> { align = Align.CENTER; lyricsX = 0.5f; lyricsY = 0.66f; fontScale = 1.75f; karaoke = true; opacity = 0.6f; }
            case BIG_CENTER -> { align = Align.CENTER; lyricsX = 0.5f; lyricsY = 0.38f; fontScale = 2.5f; opacity = 0.0f; }
            case SUBTITLES -> { align = Align.CENTER; lyricsX = 0.5f; lyricsY = 0.7f; fontScale = 1.25f; showPrev = false; opacity = 0.75f; }
        }
    }
}
