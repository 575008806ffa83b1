/*
 * Test helper: one game started in-process through the stand-in's launcher, driven by the same
 * typed commands a user pipes into it, with access to what its frames drew and the saved config.
 */
package dev.gabe.lyricshud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gabe.lyricshud.lyrics.LyricLine;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.media.NowPlaying;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Drawn;
import net.minecraft.client.main.Main;

/** A running game with the mod loaded. */
final class Game implements AutoCloseable {
    final Path dir;
    final Main main;

    private Game(Path dir, Main main) {
        this.dir = dir;
        this.main = main;
    }

    /** Starts a game in dir; a config JSON, if given, is written first as a user's earlier settings. */
    static Game start(Path dir, String configJson, String... args) {
        try {
            Files.createDirectories(dir.resolve("config"));
            if (configJson != null) Files.writeString(dir.resolve("config/lyricshud.json"), configJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> all = new ArrayList<>(List.of("--gameDir", dir.toString()));
        all.addAll(List.of(args));
        return new Game(dir, new Main(all.toArray(String[]::new)));
    }

    String run(String command) {
        String out = main.command(command);
        if (out.startsWith("error") || out.startsWith("unknown") || out.startsWith("no ")) throw new AssertionError(out);
        return out;
    }

    List<Drawn> frame() { return main.lastFrame(); }

    /** The strings the GUI drew last frame, without their quotes. */
    List<String> guiTexts() {
        return frame().stream().filter(d -> d.kind().equals("text")).map(d -> d.what().replaceAll("^\"|\"$", "")).toList();
    }

    List<Drawn> worldTexts() {
        return frame().stream().filter(d -> d.kind().equals("world-text")).toList();
    }

    /** Draws of the given kind whose description contains the text. */
    List<Drawn> drawn(String kind, String contains) {
        return frame().stream().filter(d -> d.kind().equals(kind) && d.what().contains(contains)).toList();
    }

    JsonObject savedConfig() {
        try {
            return JsonParser.parseString(Files.readString(dir.resolve("config/lyricshud.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Makes the media session report a track, at posMs, with these lyrics already found. Stands in
     * for the media session and the lyrics lookup, neither of which runs on this machine.
     */
    void play(String title, boolean playing, long posMs, Lyrics lyrics) {
        LyricsHud hud = LyricsHud.get();
        NowPlaying np = new NowPlaying(title, "Test Artist", "Test Album", 180_000L, posMs, System.nanoTime(), playing, "test");
        set(hud.poller, "current", np);
        set(hud, "lyricsTrack", np.trackKey());
        set(hud, "lyrics", lyrics);
    }

    /** Synced lyrics with lines starting every 10 s. */
    static Lyrics lyrics(String... lines) {
        List<LyricLine> out = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) out.add(new LyricLine(i * 10_000L, 0L, lines[i]));
        return new Lyrics(Lyrics.withEnds(out, 180_000L), true, false, "test", "", "", 1.0);
    }

    private static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        main.command("quit");
    }
}
