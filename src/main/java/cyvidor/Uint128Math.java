/*
 * Fixed-size unsigned arithmetic on 128-bit numbers held as four 32-bit words, least significant
 * first, with products written as eight words. Each word is widened to long under the 0xFFFFFFFF
 * mask so it counts as unsigned. Carries move up by shifting each 64-bit partial result right by
 * 32.
 */
package cyvidor;

public abstract class Uint128Math {
    /**
     * Accumulates x + y into z, since z's old words are summed too; the returned carry is 0, 1 or
     * 2 because three words can overflow by up to two.
     */
    public static int add(int[] x, int[] y, int[] z) {
        long c0 = ((x[0] & 4294967295L) + (y[0] & 4294967295L) + (z[0] & 4294967295L));
        z[0] = (int) c0;
        long c1 = (c0 >>> 32) + (4294967295L & x[1]) + (y[1] & 4294967295L) + (z[1] & 4294967295L);
        z[1] = (int) c1;
        long c2 = (c1 >>> 32) + (4294967295L & x[2]) + (y[2] & 4294967295L) + (z[2] & 4294967295L);
        z[2] = (int) c2;
        long c3 = (c2 >>> 32) + (x[3] & 4294967295L) + (y[3] & 4294967295L) + (z[3] & 4294967295L);
        z[3] = (int) c3;
        return (int) (c3 >>> 32);
    }

    public static boolean greaterOrEqual(int[] x, int[] y) {
        for (int i = 3; i >= 0; i--) {
            // Flipping the sign bit lets a signed int comparison order the words as unsigned, so
            // 0xFFFFFFFF beats 1; equal values return true.
            int xi = x[i] ^ Integer.MIN_VALUE;
            int yWord = y[i];
            int yi = yWord ^ Integer.MIN_VALUE;
            if (xi < yi) {
                return false;
            }
            if (xi > yi) {
                break;
            }
        }
        return true;
    }

    public static boolean isOne(int[] x) {
        if (x[0] != 1) {
            return false;
        }
        for (int i = 1; i < 4; i++) {
            if (x[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isZero(int[] x) {
        for (int i = 0; i < 4; i++) {
            if (x[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Schoolbook product: the first row writes zz[0..4] outright, so zz needs no clearing, and
     * each later row adds into zz[i..i+3] and writes its carry to zz[i + 4].
     */
    public static void multiply(int[] x, int[] y, int[] zz) {
        long y0 = y[0] & 4294967295L;
        long y1 = y[1] & 4294967295L;
        long y2 = y[2] & 4294967295L;
        long y3 = y[3] & 4294967295L;
        long x0 = x[0] & 4294967295L;
        long c0 = x0 * y0;
        zz[0] = (int) c0;
        long c1 = (c0 >>> 32) + (x0 * y1);
        zz[1] = (int) c1;
        long c2 = (c1 >>> 32) + (x0 * y2);
        zz[2] = (int) c2;
        long c3 = (c2 >>> 32) + (x0 * y3);
        zz[3] = (int) c3;
        zz[4] = (int) (c3 >>> 32);
        for (int i = 1; i < 4; i++) {
            long xi = x[i] & 4294967295L;
            // A word product plus two 32-bit addends can exceed Long.MAX_VALUE but never 2^64 - 1,
            // and >>> reads the carry as unsigned, so none is lost.
            long d0 = (zz[i] & 4294967295L) + (y0 * xi);
            zz[i] = (int) d0;
            int k1 = i + 1;
            long d1 = (y1 * xi) + (zz[k1] & 4294967295L) + (d0 >>> 32);
            zz[k1] = (int) d1;
            int k2 = i + 2;
            long d2 = (y2 * xi) + (zz[k2] & 4294967295L) + (d1 >>> 32);
            zz[k2] = (int) d2;
            int k3 = i + 3;
            long d3 = (y3 * xi) + (4294967295L & zz[k3]) + (d2 >>> 32);
            zz[k3] = (int) d3;
            zz[i + 4] = (int) (d3 >>> 32);
        }
    }

    /**
     * Stores the squares of words 3 down to 1 halved, shifted right one bit across zz, and then
     * adds the cross products to that halved form. Each output word is then shifted left one bit,
     * which doubles the cross products and restores the squares.
     */
    public static void square(int[] x, int[] zz) {
        long x0 = x[0] & 4294967295L;
        int zzIndex = 8;
        int lastLow = 0;
        int index = 3;
        while (true) {
            int nextIndex = index - 1;
            long xi = x[index] & 4294967295L;
            long p = xi * xi;
            // The low bit of the next higher square, kept in lastLow, becomes bit 31 of this word,
            // carrying the one-bit right shift across words.
            zz[zzIndex - 1] = (lastLow << 31) | (int) (p >>> 33);
            zzIndex -= 2;
            zz[zzIndex] = (int) (p >>> 1);
            lastLow = (int) p;
            if (nextIndex <= 0) {
                // The loop stops after word 1; word 0's square is kept unshifted in zz[0], and
                // only its bit 32 re-enters zz[1] below.
                long p0 = x0 * x0;
                zz[0] = (int) p0;
                long x1 = x[1] & 4294967295L;
                long zz2 = zz[2] & 4294967295L;
                long s1 = x1 * x0 + ((p0 >>> 33) | ((lastLow << 31) & 4294967295L));
                int w1 = (int) s1;
                zz[1] = ((int) (p0 >>> 32) & 1) | (w1 << 1);
                long x2 = x[2] & 4294967295L;
                long zz3 = zz[3] & 4294967295L;
                long zz4 = zz[4] & 4294967295L;
                long s2 = x2 * x0 + (zz2 + (s1 >>> 32));
                int w2 = (int) s2;
                zz[2] = (w1 >>> 31) | (w2 << 1);
                long s3 = x2 * x1 + (s2 >>> 32) + zz3;
                long s4 = zz4 + (s3 >>> 32);
                long x3 = x[3] & 4294967295L;
                long s5 = (zz[5] & 4294967295L) + (s4 >>> 32);
                long s6 = (zz[6] & 4294967295L) + (s5 >>> 32);
                long s7 = x0 * x3 + (s3 & 4294967295L);
                int w3 = (int) s7;
                zz[3] = (w2 >>> 31) | (w3 << 1);
                long s8 = x3 * x1 + (s7 >>> 32) + (s4 & 4294967295L);
                long s9 = x3 * x2 + (s8 >>> 32) + (s5 & 4294967295L);
                long s10 = s6 + (s9 >>> 32);
                int w4 = (int) s8;
                zz[4] = (w3 >>> 31) | (w4 << 1);
                int w5 = (int) (s9 & 4294967295L);
                zz[5] = (w4 >>> 31) | (w5 << 1);
                int w6 = (int) s10;
                zz[6] = (w5 >>> 31) | (w6 << 1);
                zz[7] = (w6 >>> 31) | ((zz[7] + (int) (s10 >>> 32)) << 1);
                return;
            }
            index = nextIndex;
        }
    }

    public static int subtract(int[] x, int[] y, int[] z) {
        // Signed >> 32 carries a borrow down as -1, so the result is 0 or -1; for example 0 - 1
        // sets every word of z to 0xFFFFFFFF and returns -1.
        long c0 = (x[0] & 4294967295L) - (y[0] & 4294967295L);
        z[0] = (int) c0;
        long c1 = (c0 >> 32) + (4294967295L & x[1]) - (y[1] & 4294967295L);
        z[1] = (int) c1;
        long c2 = (c1 >> 32) + (4294967295L & x[2]) - (y[2] & 4294967295L);
        z[2] = (int) c2;
        long c3 = (c2 >> 32) + (x[3] & 4294967295L) - (y[3] & 4294967295L);
        z[3] = (int) c3;
        return (int) (c3 >> 32);
    }
}
