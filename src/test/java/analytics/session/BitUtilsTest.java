/*
 * Checks BitUtils' int and byte bit helpers against worked values. In 5 (binary 101), setting bit
 * 1 gives 7, clearing bit 0 gives 4 and clearing bit 2 gives 1.
 */
package analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitUtilsTest {

    @Test
    public void setClearAndTestBits() {
        assertEquals(7, BitUtils.withBit(5, 1, true));
        assertEquals(4, BitUtils.withBit(5, 0, false));
        assertEquals(1, BitUtils.clearBit(5, 2));
        assertTrue(BitUtils.isBitSet(5, 2));
        assertFalse(BitUtils.isBitSet(5, 1));
    }

    @Test
    public void byteForms() {
        // Bit 7 of a byte is its sign bit, so setting it on 0 gives 0x80, and clearing it on 0xFF
        // leaves 0x7F.
        byte b = BitUtils.withByteBit((byte) 0, 7, true);
        assertEquals((byte) 0x80, b);
        assertTrue(BitUtils.isByteBitSet(b, 7));
        assertFalse(BitUtils.isByteBitSet(b, 6));
        assertEquals((byte) 0x7F, BitUtils.withByteBit((byte) 0xFF, 7, false));
    }
}
