package cyvidor

/** Unsigned multi-word arithmetic over the first len words, least significant first. */
object MultiWordMath {
    private const val MASK = 4294967295L

    /** z = x + y; returns the carry. */
    @JvmStatic
    fun add(len: Int, x: IntArray, y: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[i].toLong() and MASK) + (y[i].toLong() and MASK)
            z[i] = c.toInt()
            c = c ushr 32
        }
        return c.toInt()
    }

    /** z += x; returns the carry. */
    @JvmStatic
    fun addTo(len: Int, x: IntArray, z: IntArray): Int = add(len, x, z, z)

    /** z -= x; returns the borrow, 0 or -1. */
    @JvmStatic
    fun subtractFrom(len: Int, x: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (z[i].toLong() and MASK) - (x[i].toLong() and MASK)
            z[i] = c.toInt()
            c = c shr 32
        }
        return c.toInt()
    }

    @JvmStatic
    fun isZero(len: Int, x: IntArray): Boolean = (0 until len).all { x[it] == 0 }

    @JvmStatic
    fun isOne(len: Int, x: IntArray): Boolean = x[0] == 1 && (1 until len).all { x[it] == 0 }

    @JvmStatic
    fun greaterOrEqual(len: Int, x: IntArray, y: IntArray): Boolean {
        for (i in len - 1 downTo 0) {
            val a = x[i] xor Int.MIN_VALUE
            val b = y[i] xor Int.MIN_VALUE
            if (a != b) return a > b
        }
        return true
    }
}
