/*
 * Checks ID formatting, with three hex digits for standard IDs and eight for extended ones. Also
 * checks that toString joins ID, length and uppercased data, e.g. 012, 2 and 0A0B.
 */
package canbus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CanbusMessageTest {

    @Test
    public void hexStringMessageFormatsStandardAndExtendedIds() {
        CanbusMessage standard = new CanbusMessage(0x12, 2, "0a0B", false);
        assertEquals("012", standard.getStrId());
        assertEquals("01220A0B", standard.toString());

        CanbusMessage extended = new CanbusMessage(0x1234, 1, "FF", true);
        assertEquals("00001234", extended.getStrId());
        assertEquals("000012341FF", extended.toString());
    }
}
