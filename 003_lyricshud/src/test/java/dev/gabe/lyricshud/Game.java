/*
 * Test helper: the game launcher run in-process in a fresh game folder, driven by its typed
 * commands. What the PC plays is written to the media file the media session stand-in reads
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11659;
import net.minecraft.class_332;
import net.minecraft.client.main.Main;

public final class Game {
    /** A song of the web stand-in's catalogue, as the media session describes it. */
    public record Song(String title, String artist, String album, long durationMs) {}

    /** Synced lyrics; from 0:54.4 to 1:10 the line is "Every song I've heard before". */
    public static final Song SYNCED = new Song("Slow Tide Radio", "Harbour Lights", "Long Wave", 205_000);
    public static final Song PLAIN = new Song("Letters I Never Sent", "Juniper Hale", "Postmarks", 221_000);
    public static final Song INSTRUMENTAL = new Song("Northern Drift", "Aurora Fieldwork", "Quiet Instruments", 246_000);
    /** The friends relay's address, once the web stand-in runs. */
    public static String relay;

    private static final Path MEDIA = Path.of(System.getenv("LYRICSHUD_MEDIA"));

    public final Main main;
    public final Path dir;

    /** Starts the game in dir, with a config file holding configJson when it is not null, and nothing playing. */
    public Game(Path dir, String configJson) throws Exception {
        if (relay == null) {
            String bind = System.getProperty("web.bind");
            relay = "ws://" + bind + ":" + WebStandIn.start(Catalogue.load(Path.of("../stubs/web/data")), bind, 443, 0,
                    Path.of("target/test-web")).port();
            System.setProperty("lyricshud.relay", relay);
        }
        Files.createDirectories(MEDIA.getParent());
        Files.deleteIfExists(MEDIA);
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

    /** Ticks until the condition holds, for at most 10 s. */
    public void until(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("timed out; drew " + texts());
            main.command("tick");
        }
    }

    /**
     * The media session plays (or pauses) the song at posMs from now on; ticks until the mod
     * reports it and holds its lyrics.
     */
    public void play(Song song, boolean playing, long posMs) throws Exception {
        Files.writeString(MEDIA, "title=" + song.title() + "\nartist=" + song.artist() + "\nalbum=" + song.album()
                + "\ndurationMs=" + song.durationMs() + "\npositionMs=" + posMs + "\nstatus=" + (playing ? 4 : 5) + "\n");
        LyricsHud hud = LyricsHud.get();
        until(() -> {
            NowPlaying np = hud.nowPlaying();
            return np != null && np.title().equals(song.title()) && np.playing() == playing && hud.lyrics() != null;
        });
    }

    /** Another player with the mod, signed in with a dev key, in the relay room of the server at host:port. */
    public static RelayClient friend(String name, String host, int port) {
        RelayClient c = new RelayClient(serverId -> {
            throw new IllegalStateException("signs in with a dev key");
        }, () -> new RelayClient.Hello(name, "1.1.0", "1.21.11", "test-key"));
        c.setRoom(RoomKey.of(host, port), host, relay);
        return c;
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
