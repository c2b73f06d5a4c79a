/*
 * Checks that a protocol version prints as name/major.minor, that equality and hash codes follow
 * the name and both numbers, and that the constructor refuses bad input.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ProtocolVersionTest {

    @Test
    public void formatsAndComparesByNameAndNumbers() {
        assertEquals("HTTP/1.1", HttpVersion.HTTP_1_1.toString());
        assertEquals(new ProtocolVersion("HTTP", 1, 1), HttpVersion.HTTP_1_1);
        assertEquals(new ProtocolVersion("HTTP", 1, 1).hashCode(), HttpVersion.HTTP_1_1.hashCode());
        assertNotEquals(HttpVersion.HTTP_1_0, HttpVersion.HTTP_1_1);
        // The numbers match HTTP/1.1 but the name differs, so the name alone must make them
        // unequal.
        assertNotEquals(new ProtocolVersion("SIP", 1, 1), HttpVersion.HTTP_1_1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANegativeVersion() {
        new ProtocolVersion("HTTP", -1, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesABlankName() {
        // A name made only of whitespace counts as blank.
        new ProtocolVersion(" ", 1, 0);
    }
}
