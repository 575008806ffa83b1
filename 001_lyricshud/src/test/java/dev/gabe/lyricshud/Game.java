/*
 * Test helper: a launcher started in a scratch folder and driven by typed commands, as a user
 * drives it. What the PC plays is written to the media file the media session stand-in reads
 * (LYRICSHUD_MEDIA); the mod finds lyrics and covers, and meets friends, on the web stand-in,
 * started once per test JVM on the loopback address the build names, with its hosts file and
 * trust store where the build's argLine points.
 */
package dev.gabe.lyricshud;

import dev.gabe.lyricshud.friends.RelayClient;
import dev.gabe.lyricshud.friends.RoomKey;
import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.web.Catalogue;
import dev.gabe.lyricshud.web.WebStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.SubmitNodeCollector;

/** One running game. */
public final class Game implements AutoCloseable {
    /** A song of the web stand-in's catalogue, as the media session describes it. */
    public record Song(String title, String artist, String album, long durationMs) {}

    /** Synced lyrics; 55 s in, "Every song I've heard before" holds until 1:10. */
    public static final Song SYNCED = new Song("Slow Tide Radio", "Harbour Lights", "Long Wave", 205_000);
    public static final Song PLAIN = new Song("Letters I Never Sent", "Juniper Hale", "Postmarks", 221_000);
    public static final Song INSTRUMENTAL = new Song("Northern Drift", "Aurora Fieldwork", "Quiet Instruments", 246_000);
    /** The friends relay's address, once the web stand-in runs. */
    private static String relay;

    private static final Path MEDIA = Path.of(System.getenv("LYRICSHUD_MEDIA"));

    public final Main main;

    /** Starts the game in dir with nothing playing. */
    public Game(Path dir, String... args) {
        try {
            synchronized (Game.class) {
                if (relay == null) {
                    String bind = System.getProperty("web.bind");
                    relay = "ws://" + bind + ":" + WebStandIn.start(Catalogue.load(Path.of("../stubs/web/data")), bind, 443, 0,
                            Path.of("target/test-web")).port();
                    System.setProperty("lyricshud.relay", relay);
                }
            }
            Files.createDirectories(MEDIA.getParent());
            Files.deleteIfExists(MEDIA);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.main = Main.start(dir, args);
    }

    public String run(String command) {
        return main.run(command);
    }

    public Minecraft mc() {
        return main.minecraft();
    }

    public LyricsHud hud() {
        return LyricsHud.get();
    }

    /** Ticks until the condition holds, for at most 10 s. */
    public void until(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("timed out; drew " + texts());
            run("tick");
        }
    }

    /**
     * The media session plays (or pauses) the song at posMs from now on; ticks until the mod
     * reports it there and holds its lyrics.
     */
    public NowPlaying play(Song song, boolean playing, long posMs) {
        // Written twice: the second time restarts the position at posMs once a slow lookup is done.
        for (int i = 0; i < 2; i++) {
            try {
                Path next = MEDIA.resolveSibling("media.next");
                Files.writeString(next, "title=" + song.title() + "\nartist=" + song.artist() + "\nalbum=" + song.album()
                        + "\ndurationMs=" + song.durationMs() + "\npositionMs=" + posMs + "\nstatus=" + (playing ? 4 : 5)
                        + "\napp=Spotify.exe\n");
                Files.move(next, MEDIA, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            long written = System.currentTimeMillis();
            until(() -> {
                NowPlaying np = hud().nowPlaying();
                long at = posMs + (playing ? System.currentTimeMillis() - written : 0);
                return np != null && np.title().equals(song.title()) && np.playing() == playing
                        && Math.abs(np.positionNow() - at) < 1000 && hud().lyrics() != null;
            });
        }
        return hud().nowPlaying();
    }

    /** Another player with the mod, signed in with a dev key, in the relay room of the server at host:port. */
    public static RelayClient friend(String name, String host, int port) {
        RelayClient c = new RelayClient(serverId -> {
            throw new IllegalStateException("signs in with a dev key");
        }, () -> new RelayClient.Hello(name, "1.1.0", Main.VERSION, "test-key"));
        c.setRoom(RoomKey.of(host, port), host, relay);
        return c;
    }

    /** The strings the last frame drew on screen, without formatting codes. */
    public List<String> texts() {
        return main.frame().gui().draws().stream().filter(d -> d.kind().equals("text"))
                .map(d -> d.what().replaceAll("\u00A7.", "")).toList();
    }

    /** The labels of the open screen's widgets, shown or scrolled away, without formatting codes. */
    public List<String> labels() {
        return mc().screen.widgets().stream().map(w -> w.getMessage().getString().replaceAll("\u00A7.", "")).toList();
    }

    public List<GuiGraphicsExtractor.Draw> draws(String kind) {
        return main.frame().gui().draws().stream().filter(d -> d.kind().equals(kind)).toList();
    }

    /** The text the last frame put into the world. */
    public List<SubmitNodeCollector.Submit> worldTexts() {
        return main.frame().world().submits().stream().filter(s -> s.kind().equals("text")).toList();
    }

    @Override
    public void close() {
        main.run("quit");
    }
}
