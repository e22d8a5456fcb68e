/*
 * Plain unit tests of the tilde rules, with no activity or engine. escape doubles every tilde and
 * unescape reverses it, so "a~b~~" becomes "a~~b~~~~" and back. containsSingleTilde matches a lone
 * tilde but not runs of two or three.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TildeRulesTest {

    @Test
    public void escapingDoublesEveryTildeAndUnescapingRestoresIt() {
        assertEquals("a~~b~~~~", TildeEscaper.escape("a~b~~"));
        assertEquals("a~b~~", TildeEscaper.unescape(TildeEscaper.escape("a~b~~")));
    }

    @Test
    public void onlyASingleTildeMatches() {
        assertTrue(TildeMatcher.containsSingleTilde("a~b"));
        assertFalse(TildeMatcher.containsSingleTilde("a~~b"));
        assertFalse(TildeMatcher.containsSingleTilde("~~~"));
    }
}
