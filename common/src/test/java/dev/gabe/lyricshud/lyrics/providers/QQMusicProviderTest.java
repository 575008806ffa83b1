/*
 * Checks that QQMusicProvider.unescape decodes named and numeric entities in one pass, so a
 * decoded &amp; never starts a new entity, and keeps unknown ones unchanged.
 */
package dev.gabe.lyricshud.lyrics.providers;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QQMusicProviderTest {
    @Test
    void entitiesDecodeInOnePass() {
        assertEquals("[00:01.00]Rock & Roll 'n' \"you\" A", QQMusicProvider.unescape("[00:01.00]Rock &amp; Roll &apos;n&#39; &quot;you&quot; &#x41;"));
        assertEquals("&quot;", QQMusicProvider.unescape("&amp;quot;"));
        assertEquals("&foo; &", QQMusicProvider.unescape("&foo; &"));
    }
}
