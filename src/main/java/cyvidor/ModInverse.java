/*
 * Computes the inverse of a multiword value modulo an odd modulus with a binary extended Euclidean
 * algorithm, on little-endian arrays of 32-bit words. modInverse keeps u, starting at the value,
 * and v, starting at the modulus, with cofactors such that u ≡ uFactor·value and v ≡
 * vFactor·value. It subtracts the smaller side from the larger, and inverse25519Step strips
 * factors of two from the difference while halving the matching cofactor modulo the modulus. Once
 * either side reaches one, its cofactor is the inverse.
 */
package cyvidor;

public abstract class ModInverse {
    // Strips trailing zero bits from value and halves the accumulator modulo the modulus as often.
    public static int inverse25519Step(int count, int carry, int[] modulus, int[] value, int[] accumulator) {
        int length = modulus.length;
        int shift = 0;
        int lowWord;
        while (true) {
            // Zero low words are shifted out a whole word at a time, so value must not be zero
            // within count words or this loop never ends.
            lowWord = value[0];
            if (lowWord != 0) {
                break;
            }
            int index = count;
            int previous = 0;
            while (--index >= 0) {
                int next = value[index];
                value[index] = previous;
                previous = next;
            }
            shift += 32;
        }
        int zeros = 0;
        // Counts trailing zero bits of the low word; for example 40 (binary 101000) gives 3.
        while ((lowWord & 1) == 0) {
            lowWord >>>= 1;
            zeros++;
        }
        if (zeros > 0) {
            int previous = 0;
            while (--count >= 0) {
                int next = value[count];
                // Java masks shift distances to five bits, so << -zeros shifts by 32 - zeros and
                // moves the low bits of the next-higher word into the top of this one.
                value[count] = (previous << -zeros) | (next >>> zeros);
                previous = next;
            }
            shift += zeros;
        }
        for (int step = 0; step < shift; step++) {
            // Halving modulo an odd modulus: an odd accumulator is first made even by adding the
            // modulus when the sign word carry is negative, and by subtracting it otherwise.
            if ((accumulator[0] & 1) != 0) {
                carry = (carry < 0 ? MultiWordMath.addTo(length, modulus, accumulator) : MultiWordMath.subtractFrom(length, modulus, accumulator)) + carry;
            }
            int high = carry;
            int index = length;
            while (--index >= 0) {
                int next = accumulator[index];
                // The sign word supplies the new top bit, and carry itself is not halved.
                accumulator[index] = (high << 31) | (next >>> 1);
                high = next;
            }
        }
        return carry;
    }

    public static void modInverse(int[] modulus, int[] value, int[] result) {
        int length = modulus.length;
        if (MultiWordMath.isZero(length, value)) {
            throw new IllegalArgumentException("'x' cannot be 0");
        }
        if (MultiWordMath.isOne(length, value)) {
            System.arraycopy(value, 0, result, 0, length);
            return;
        }
        int[] u = new int[length];
        System.arraycopy(value, 0, u, 0, length);
        int[] uFactor = new int[length];
        uFactor[0] = 1;
        int uCarry;
        if ((1 & u[0]) == 0) {
            uCarry = inverse25519Step(length, 0, modulus, u, uFactor);
        } else {
            uCarry = 0;
        }
        if (MultiWordMath.isOne(length, u)) {
            // A negative carry means the cofactor is below zero, and adding the modulus once
            // brings it into range.
            if (uCarry < 0) {
                MultiWordMath.add(modulus.length, uFactor, modulus, result);
                return;
            }
            System.arraycopy(uFactor, 0, result, 0, modulus.length);
            return;
        }
        int[] v = new int[length];
        System.arraycopy(modulus, 0, v, 0, length);
        int[] vFactor = new int[length];
        int activeLength = length;
        int vCarry = 0;
        while (true) {
            int top = activeLength - 1;
            // Top words that are zero in both u and v are dropped from comparisons and
            // subtractions, while the cofactors still use the full length.
            if (u[top] == 0 && v[top] == 0) {
                activeLength--;
                continue;
            }
            if (MultiWordMath.greaterOrEqual(activeLength, u, v)) {
                MultiWordMath.subtractFrom(activeLength, v, u);
                uCarry = inverse25519Step(activeLength, MultiWordMath.subtractFrom(length, vFactor, uFactor) - vCarry + uCarry, modulus, u, uFactor);
                if (MultiWordMath.isOne(activeLength, u)) {
                    if (uCarry < 0) {
                        MultiWordMath.add(modulus.length, uFactor, modulus, result);
                        return;
                    }
                    System.arraycopy(uFactor, 0, result, 0, modulus.length);
                    return;
                }
                continue;
            }
            MultiWordMath.subtractFrom(activeLength, u, v);
            // Take modulus 7 and value 3: v becomes 7 - 3 = 4 and vFactor becomes 0 - 1 = -1.
            // Halving twice gives (-1 + 7) / 2 = 3, then (3 - 7) / 2 = -2, so v is 1 and the
            // negative cofactor yields -2 + 7 = 5, and indeed 3 · 5 = 15 ≡ 1.
            vCarry = inverse25519Step(activeLength, MultiWordMath.subtractFrom(length, uFactor, vFactor) - uCarry + vCarry, modulus, v, vFactor);
            if (MultiWordMath.isOne(activeLength, v)) {
                if (vCarry < 0) {
                    MultiWordMath.add(modulus.length, vFactor, modulus, result);
                    return;
                }
                System.arraycopy(vFactor, 0, result, 0, modulus.length);
                return;
            }
        }
    }
}
