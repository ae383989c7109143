/*
 * Bit-spreading helpers for Morton-style interleaving, each built as a ladder of mask-and-shift
 * stages. spreadBits and spreadByte move input bit i to bit 2i. interleaveBits and splitBitsInto
 * spread the low and high halves of their input into the even positions of two separate results.
 * compactBits gathers in the other direction: even-position bits into the low 32 bits and
 * odd-position bits into the high 32.
 */
package cyvidor;

public class Morton {
    /**
     * Only the low 16 bits are used; for example 3 (binary 11) becomes 5 (binary 101).
     */
    public static int spreadBits(int value) {
        int x1 = value & 65535;
        int x2 = (x1 | (x1 << 8)) & 16711935;
        int x3 = (x2 | (x2 << 4)) & 252645135;
        int x4 = (x3 | (x3 << 2)) & 858993459;
        return (x4 | (x4 << 1)) & 1431655765;
    }

    public static int spreadByte(int value) {
        int x1 = value & 255;
        int x2 = (x1 | (x1 << 4)) & 3855;
        int x3 = (x2 | (x2 << 2)) & 13107;
        return (x3 | (x3 << 1)) & 21845;
    }

    /**
     * For example bit 1 moves to bit 32, while bit 0 stays in place.
     */
    public static long compactBits(long value) {
        long t1 = ((value >>> 1) ^ value) & 2459565876494606882L;
        long x1 = value ^ (t1 ^ (t1 << 1));
        long t2 = ((x1 >>> 2) ^ x1) & 868082074056920076L;
        long x2 = x1 ^ (t2 ^ (t2 << 2));
        long t3 = ((x2 >>> 4) ^ x2) & 0xf000f000f000f0L;
        long x3 = x2 ^ (t3 ^ (t3 << 4));
        long t4 = ((x3 >>> 8) ^ x3) & 0xff000000ff00L;
        long x4 = x3 ^ (t4 ^ (t4 << 8));
        long t5 = ((x4 >>> 16) ^ x4) & 0xffff0000L;
        return x4 ^ (t5 ^ (t5 << 16));
    }

    /**
     * For example 0x00010001 gives 0x0000000100000001: the low half is spread into the low word
     * and the high half into the high word.
     */
    public static long interleaveBits(int value) {
        int t1 = ((value >>> 8) ^ value) & 0xff00;
        int x1 = value ^ (t1 ^ (t1 << 8));
        int t2 = ((x1 >>> 4) ^ x1) & 0xf000f0;
        int x2 = x1 ^ (t2 ^ (t2 << 4));
        int t3 = ((x2 >>> 2) ^ x2) & 0xc0c0c0c;
        int x3 = x2 ^ (t3 ^ (t3 << 2));
        int t4 = ((x3 >>> 1) ^ x3) & 572662306;
        int x4 = x3 ^ (t4 ^ (t4 << 1));
        long widened = x4;
        long high = ((widened >>> 1) & 1431655765) << 32;
        return (widened & 1431655765) | high;
    }

    /**
     * Writes the spread low 32 bits to out[offset] and the spread high 32 bits to out[offset + 1].
     */
    public static void splitBitsInto(long[] out, int offset, long value) {
        long t1 = ((value >>> 16) ^ value) & 4294901760L;
        long x1 = value ^ (t1 ^ (t1 << 16));
        long t2 = ((x1 >>> 8) ^ x1) & 280375465148160L;
        long x2 = x1 ^ (t2 ^ (t2 << 8));
        long t3 = ((x2 >>> 4) ^ x2) & 0xf000f000f000f0L;
        long x3 = x2 ^ (t3 ^ (t3 << 4));
        long t4 = ((x3 >>> 2) ^ x3) & 0xc0c0c0c0c0c0c0cL;
        long x4 = x3 ^ (t4 ^ (t4 << 2));
        long t5 = ((x4 >>> 1) ^ x4) & 2459565876494606882L;
        long x5 = x4 ^ (t5 ^ (t5 << 1));
        out[offset] = x5 & 6148914691236517205L;
        out[offset + 1] = (x5 >>> 1) & 6148914691236517205L;
    }
}
