package analytics.session;

public abstract class BitUtils {
    public static final byte withByteBit(byte b, int i, boolean z4) {
        return (byte) withBit(b, i, z4);
    }

    /**
     * Sets or clears bit i2, e.g. withBit(5, 1, true) gives 7; a shift count of 32 wraps to bit 0.
     */
    public static final int withBit(int i, int i2, boolean z4) {
        return z4 ? i | (1 << i2) : clearBit(i, i2);
    }

    public static final boolean isByteBitSet(byte b, int i) {
        return isBitSet(b, i);
    }

    public static final boolean isBitSet(int i, int i2) {
        return ((1 << i2) & i) != 0;
    }

    public static final int clearBit(int i, int i2) {
        return i & (~(1 << i2));
    }
}
