package analytics.session;

public abstract class BitUtils {
    public static byte withByteBit(byte value, int bit, boolean set) {
        return (byte) withBit(value, bit, set);
    }

    /**
     * Sets or clears the bit, e.g. withBit(5, 1, true) gives 7; a shift count of 32 wraps to bit 0.
     */
    public static int withBit(int value, int bit, boolean set) {
        return set ? value | (1 << bit) : clearBit(value, bit);
    }

    public static boolean isByteBitSet(byte value, int bit) {
        return isBitSet(value, bit);
    }

    public static boolean isBitSet(int value, int bit) {
        return ((1 << bit) & value) != 0;
    }

    public static int clearBit(int value, int bit) {
        return value & (~(1 << bit));
    }
}
