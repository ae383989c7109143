/*
 * Checks cyvidor's 128-bit arithmetic, modular inverse and Morton bit spreading against BigInteger
 * and fixed values. Numbers are held as little-endian arrays of 32-bit words, with the lowest word
 * at index 0.
 */
package cyvidor

import java.math.BigInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CyvidorTest {
    /**
     * Splits v into n words, lowest first; toInt keeps only each word's low 32 bits.
     */
    private fun words(v: BigInteger, n: Int) = IntArray(n) { v.shiftRight(32 * it).toInt() }

    @Test
    fun squareMatchesMultiplyWithTopBitsSet() {
        // Every word has its top bit set, so square must carry across words exactly as multiply
        // does.
        val x = intArrayOf(-1, 0x80000001.toInt(), -2, 0xC0000000.toInt())
        val product = IntArray(8)
        val square = IntArray(8)
        Uint128Math.multiply(x, x, product)
        Uint128Math.square(x, square)
        assertArrayEquals(product, square)
    }

    @Test
    fun addAndSubtractCarries() {
        val z = IntArray(4) { -1 }
        assertEquals(2, Uint128Math.add(IntArray(4) { -1 }, IntArray(4) { -1 }, z))
        val diff = IntArray(4)
        // 0 minus 1 borrows out of the top word, returning -1 and leaving the difference as all
        // ones.
        assertEquals(-1, Uint128Math.subtract(IntArray(4), intArrayOf(1, 0, 0, 0), diff))
        assertArrayEquals(IntArray(4) { -1 }, diff)
    }

    @Test
    fun modInverse() {
        val result = IntArray(1)
        // 3 × 5 = 15 = 2 × 7 + 1, and later 4 × 2 = 8 = 7 + 1.
        ModInverse.modInverse(intArrayOf(7), intArrayOf(3), result)
        assertEquals(5, result[0])
        ModInverse.modInverse(intArrayOf(7), intArrayOf(4), result)
        assertEquals(2, result[0])
        // 2^127 − 1 is prime, so the value has an inverse, and BigInteger supplies it for
        // comparison.
        val modulus = BigInteger.ONE.shiftLeft(127) - BigInteger.ONE
        val value = BigInteger("1234567890123456789012345")
        val wide = IntArray(4)
        ModInverse.modInverse(words(modulus, 4), words(value, 4), wide)
        assertArrayEquals(words(value.modInverse(modulus), 4), wide)
    }

    @Test(expected = IllegalArgumentException::class)
    fun modInverseOfZeroThrows() = ModInverse.modInverse(intArrayOf(7), intArrayOf(0), IntArray(1))

    @Test
    fun mortonDocExamples() {
        // 11 is 1011 in binary; moving its bits to even positions 0, 2 and 6 gives 1 + 4 + 64 =
        // 69.
        assertEquals(69, Morton.spreadBits(11))
        assertEquals(21845, Morton.spreadByte(255))
        assertEquals(0x0000000100000001L, Morton.interleaveBits(0x00010001))
        assertEquals(0xFFFFL, Morton.compactBits(Morton.spreadBits(0xFFFF).toLong()))
        val out = LongArray(3)
        // -4294967285 is 0xFFFFFFFF0000000B. Its low half, 11, spreads to 69 in out[1], its
        // all-ones high half spreads to 0x5555555555555555 in out[2], and out[0] is left
        // untouched.
        Morton.splitBitsInto(out, 1, -4294967285L)
        assertArrayEquals(longArrayOf(0, 69, 0x5555555555555555L), out)
    }
}
