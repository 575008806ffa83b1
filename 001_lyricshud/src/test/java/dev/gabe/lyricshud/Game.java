/*
 * Test helper: a launcher started in a scratch folder and driven by typed commands, as a user
 * drives it, plus a stand-in for what the media session and the lyric lookup would report (the
 * track playing and the lyrics found), set where the mod keeps them.
 */
package dev.gabe.lyricshud;

import dev.gabe.lyricshud.lyrics.LyricLine;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.media.NowPlaying;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.SubmitNodeCollector;

/** One running game. */
public final class Game implements AutoCloseable {
    public final Main main;
    public final Path dir;

    public Game(Path dir, String... args) {
        this.dir = dir;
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

    /** Synced lyrics: one line every 30 s from 0 ms. */
    public static Lyrics synced(String... lines) {
        LyricLine[] l = new LyricLine[lines.length];
        for (int i = 0; i < lines.length; i++) l[i] = new LyricLine(i * 30_000L, 0, lines[i]);
        return new Lyrics(Lyrics.withEnds(List.of(l), 180_000), true, false, "lrclib", "", "", 1);
    }

    /** "Song" by "Artist" plays (or is paused) at {@code positionMs}, and {@code lyrics} were found for it. */
    public NowPlaying play(boolean playing, long positionMs, Lyrics lyrics) {
        NowPlaying np = new NowPlaying("Song", "Artist", "Album", 180_000, positionMs, System.nanoTime(), playing, "Spotify.exe");
        set(hud().poller, "current", np);
        set(hud(), "lyricsTrack", np.trackKey());
        set(hud(), "lyrics", lyrics);
        return np;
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

    private static void set(Object owner, String field, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        main.run("quit");
    }
}
