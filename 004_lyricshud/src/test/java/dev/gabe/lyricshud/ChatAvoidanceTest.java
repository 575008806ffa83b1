/*
 * HUD lyrics low on the screen move out of the way of recent chat, as wide on screen at any chat
 * scale, but not of action-bar text.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatAvoidanceTest {
    @TempDir Path dir;

    /**
     * Ticks 20 times so any fade has settled, then reads the y of the last draw in the frame whose
     * text is exactly "heard", quotes included; orElseThrow fails the test if the word was not
     * drawn at all.
     */
    private static double lyricY(Game g) {
        g.run("tick 20");
        return g.frame().stream().filter(d -> d.what().equals("\"heard\"")).reduce((a, b) -> b).orElseThrow().y();
    }

    @Test
    void lyricsRiseAboveRecentChat() {
        // With worldMode off the lyrics stay on the HUD, and lyricsY 0.8 puts them low, where chat
        // lines appear; the panel is off so only the lyric lines are measured.
        try (Game g = Game.start(dir, "{\"worldMode\": false, \"hintShown\": true, \"showPanel\": false, \"lyricsY\": 0.8}")) {
            // 56,000 ms lies inside the 0:54.4 to 1:10 span of the line that contains "heard".
            g.play(Game.SYNCED, true, 56_000);
            double home = lyricY(g);
            g.run("actionbar you cannot sleep now");
            // Within half a pixel of the home position, so action-bar text must not move the
            // lyrics at all.
            assertEquals(home, lyricY(g), 0.5, "the action bar is not chat");
            g.run("chat hi there");
            g.run("chat anyone around");
            // Two chat lines must lift the lyrics more than 10 px above where they sat with no
            // chat.
            assertTrue(lyricY(g) < home - 10, "lifted above the chat lines");
        }
    }

    @Test
    void aSmallerChatScaleKeepsTheChatsWidthOnScreen() {
        try (Game g = Game.start(dir, "{\"worldMode\": false, \"hintShown\": true, \"showPanel\": false, \"lyricsY\": 0.8,"
                + " \"align\": \"LEFT\", \"lyricsX\": 0.6}")) {
            // Chat is drawn at half scale before the song starts; with align LEFT and lyricsX 0.6
            // the lyrics begin right of centre, over the far part of the chat lines.
            Minecraft.getInstance().options.chatScale().set(0.5);
            g.play(Game.SYNCED, true, 56_000);
            double home = lyricY(g);
            g.run("chat hi there");
            g.run("chat anyone around");
            // The required lift here is more than 5 px, against 10 at full chat scale.
            assertTrue(lyricY(g) < home - 5, "lifted above the right part of the chat lines");
        }
    }
}
