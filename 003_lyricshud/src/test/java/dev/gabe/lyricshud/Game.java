/*
 * Test helper: the game launcher run in-process in a fresh game folder, driven by its typed
 * commands, plus what the PC plays. The media session cannot run here, so a track is put where
 * the poller publishes it, and its lyrics where the lookup leaves them.
 */
package dev.gabe.lyricshud;

import dev.gabe.lyricshud.lyrics.LyricLine;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.media.MediaPoller;
import dev.gabe.lyricshud.media.NowPlaying;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_11659;
import net.minecraft.class_332;
import net.minecraft.client.main.Main;

public final class Game {
    public final Main main;
    public final Path dir;

    /** Starts the game in dir, with a config file holding configJson when it is not null. */
    public Game(Path dir, String configJson) throws Exception {
        this.dir = dir;
        if (configJson != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/lyricshud.json"), configJson);
        }
        main = new Main("--gameDir", dir.toString());
    }

    /** Runs commands in order; returns the last one's answer. */
    public String run(String... commands) {
        String out = "";
        for (String c : commands) out = main.command(c);
        return out;
    }

    /** The media session reports this track (at posMs), as the poller publishes it. */
    public static NowPlaying play(String title, boolean playing, long posMs) throws Exception {
        NowPlaying np = new NowPlaying(title, "Artist", "Album", 180_000, posMs, System.nanoTime(), playing, "Spotify.exe");
        set(MediaPoller.class, LyricsHud.get().poller, "current", np);
        return np;
    }

    /** The lookup for the playing track found these lyrics. */
    public static void lyrics(Lyrics lyrics) throws Exception {
        set(LyricsHud.class, LyricsHud.get(), "lyricsTrack", LyricsHud.get().nowPlaying().trackKey());
        set(LyricsHud.class, LyricsHud.get(), "lyrics", lyrics);
    }

    /** Synced lyrics: one line every 20 s from 0. */
    public static Lyrics synced(String... lines) {
        LyricLine[] l = new LyricLine[lines.length];
        for (int i = 0; i < lines.length; i++) l[i] = new LyricLine(i * 20_000L, 0, lines[i]);
        return new Lyrics(Lyrics.withEnds(List.of(l), 180_000), true, false, "lrclib", "", "", 1.0);
    }

    private static void set(Class<?> type, Object target, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Texts the last GUI frame drew. */
    public List<String> texts() {
        return main.lastGui.draws.stream().filter(d -> d.kind().equals("text")).map(class_332.Draw::text).toList();
    }

    /** The last GUI frame's draw of exactly this text, or null. */
    public class_332.Draw text(String text) {
        return main.lastGui.draws.stream().filter(d -> text.equals(d.text())).findFirst().orElse(null);
    }

    /** Texts the last world frame submitted. */
    public List<String> worldTexts() {
        return main.lastWorld.submits.stream().filter(s -> s.kind().equals("text")).map(class_11659.Submit::text).toList();
    }

    /** The saved config file. */
    public String savedConfig() throws Exception {
        return Files.readString(dir.resolve("config/lyricshud.json"));
    }
}
