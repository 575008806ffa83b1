/*
 * Checks LrcParser on timestamp formats, metadata and credit lines, offsets and runs of blanks,
 * and on deciding whether text is synced.
 */
package dev.gabe.lyricshud.lyrics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LrcParserTest {
    static List<Long> times(List<LyricLine> l) { return l.stream().map(LyricLine::timeMs).toList(); }
    static List<String> texts(List<LyricLine> l) { return l.stream().map(LyricLine::text).toList(); }

    @Test
    void parsesTimedLinesInOrder() {
        // [ti:] is dropped, a line with two tags appears twice, the word tag inside "verse" is
        // removed, and one fractional digit means tenths while three mean milliseconds.
        List<LyricLine> l = LrcParser.parse("[ti:Song]\n[00:10.00][00:50.00]chorus\n[01:23.45]ver<00:12.34>se \n[00:01.5]a\n[00:02.123]b", 100_000);
        assertEquals(List.of(1_500L, 2_123L, 10_000L, 50_000L, 83_450L), times(l));
        assertEquals(List.of("a", "b", "chorus", "chorus", "verse"), texts(l));
        // Each line ends where the next starts; the last gets at least 5 s.
        assertEquals(2_123L, l.get(0).endMs());
        // The last line starts at 83450 and ends at 91450, inside the 100000 ms track.
        assertEquals(91_450L, l.getLast().endMs());
    }

    @Test
    void offsetCreditsHeaderAndBlanks() {
        String lrc = "[offset:500]\n[00:00.20]Band - Song\n[00:01.00]作词 : someone\n[00:02.00]\n[00:03.00]one\n"
                + "[00:04.00]\n[00:05.00]\n[00:06.00]two\n[00:07.00]three\n[00:08.00]\n";
        List<LyricLine> l = LrcParser.parse(lrc, 0);
        // The header and credit lines go, as do blanks at both ends, and the two blanks in a row
        // collapse to one.
        assertEquals(List.of("one", "", "two", "three"), texts(l));
        assertEquals(2_500L, l.getFirst().timeMs(), "a positive offset shows lyrics earlier");
    }

    @Test
    void syncedNeedsThreeTags() {
        assertFalse(LrcParser.looksSynced("[00:01.00]a\n[00:02.00]b"));
        // A tag with no fractional part, as on "c", still counts toward the three.
        assertTrue(LrcParser.looksSynced("[00:01.00]a\n[00:02.00]b\n[00:03]c"));
        assertFalse(LrcParser.looksSynced(null));
        assertEquals("a\nb\n", LrcParser.toPlain("[00:01.00]a\n[00:02.00]b"));
    }
}
