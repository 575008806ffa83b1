/*
 * Test helper: one game started in-process through the stand-in's launcher, driven by the same
 * typed commands a user pipes into it, with access to what its frames drew and the saved config.
 * What the PC plays is written to the media file the media session stand-in reads
 * (LYRICSHUD_MEDIA); the mod finds lyrics and covers on the web stand-in, started once per test
 * JVM on the loopback address the build names, with its hosts file and trust store where the
 * build's argLine points.
 */
package dev.gabe.lyricshud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.web.Catalogue;
import dev.gabe.lyricshud.web.WebStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Drawn;
import net.minecraft.client.main.Main;

/** A running game with the mod loaded. */
final class Game implements AutoCloseable {
    /** A song of the web stand-in's catalogue, as the media session describes it. */
    record Song(String title, String artist, String album, long durationMs) {}

    /** Synced lyrics; from 0:54.4 to 1:10 the line is "Every song I've heard before". */
    static final Song SYNCED = new Song("Slow Tide Radio", "Harbour Lights", "Long Wave", 205_000);
    static final Song PLAIN = new Song("Letters I Never Sent", "Juniper Hale", "Postmarks", 221_000);
    static final Song INSTRUMENTAL = new Song("Northern Drift", "Aurora Fieldwork", "Quiet Instruments", 246_000);
    private static final Path MEDIA = Path.of(System.getenv("LYRICSHUD_MEDIA"));
    private static boolean webStarted;

    final Path dir;
    final Main main;

    private Game(Path dir, Main main) {
        this.dir = dir;
        this.main = main;
    }

    /**
     * Starts a game in dir with nothing playing; a config JSON, if given, is written first as a
     * user's earlier settings.
     */
    static Game start(Path dir, String configJson, String... args) {
        try {
            if (!webStarted) {
                WebStandIn.start(Catalogue.load(Path.of("../stubs/web/data")), System.getProperty("web.bind"), 443, 0,
                        Path.of("target/test-web"));
                webStarted = true;
            }
            Files.createDirectories(MEDIA.getParent());
            Files.deleteIfExists(MEDIA);
            Files.createDirectories(dir.resolve("config"));
            if (configJson != null) Files.writeString(dir.resolve("config/lyricshud.json"), configJson);
        } catch (Exception e) {
            throw new IllegalStateException(e);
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

    /** Ticks until the condition holds, for at most 10 s. */
    void until(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("timed out; drew " + guiTexts());
            run("tick");
        }
    }

    /**
     * The media session plays (or pauses) the song at posMs from now on; ticks until the mod
     * reports it and holds its lyrics.
     */
    void play(Song song, boolean playing, long posMs) {
        try {
            Files.writeString(MEDIA, "title=" + song.title() + "\nartist=" + song.artist() + "\nalbum=" + song.album()
                    + "\ndurationMs=" + song.durationMs() + "\npositionMs=" + posMs + "\nstatus=" + (playing ? 4 : 5) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LyricsHud hud = LyricsHud.get();
        until(() -> {
            NowPlaying np = hud.nowPlaying();
            return np != null && np.title().equals(song.title()) && np.playing() == playing && hud.lyrics() != null;
        });
    }

    @Override
    public void close() {
        main.command("quit");
    }
}
