package dev.gabe.lyricshud.lyrics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LyricsTest {
    @Test
    void indexAtFindsTheActiveLine() {
        Lyrics l = new Lyrics(List.of(new LyricLine(0, 0, "a"), new LyricLine(5000, 0, "b"), new LyricLine(9000, 0, "c")),
                true, false, "x", "", "", 1);
        assertEquals(-1, l.indexAt(-1));
        assertEquals(0, l.indexAt(4999));
        assertEquals(1, l.indexAt(6000));
        assertEquals(2, l.indexAt(1_000_000));
        assertEquals(-1, Lyrics.instrumental("x").indexAt(100));
    }

    @Test
    void estimateSpreadsPlainTextByLength() {
        List<LyricLine> l = Lyrics.estimate("abcd\n\n abcdefghijklmnop \n", 180_000);
        assertEquals(15_000, l.get(0).timeMs());
        assertEquals(67_000, l.get(0).endMs());
        assertEquals(171_000, l.get(1).endMs());
        assertEquals(List.of(), Lyrics.estimate(" \n ", 1000));
    }

    @Test
    void lastLineEndWithinTheTrack() {
        assertEquals(175_000, Lyrics.withEnds(List.of(new LyricLine(170_000, 0, "x")), 172_000).getFirst().endMs());
        assertEquals(178_000, Lyrics.withEnds(List.of(new LyricLine(170_000, 0, "x")), 200_000).getFirst().endMs());
        assertEquals(175_000, Lyrics.withEnds(List.of(new LyricLine(170_000, 0, "x")), 0).getFirst().endMs());
    }

    @Test
    void lineTextIsCleanedOnce() {
        String raw = " a\u200B\u00A0 b\tc\u0000\n";
        String once = LyricText.clean(raw);
        assertEquals("a b c", once);
        assertEquals(once, LyricText.clean(once));
        assertEquals("", LyricText.clean(null));
        assertEquals("", LyricText.clean(""));
    }
}
