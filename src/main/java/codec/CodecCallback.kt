/*
 * Codec callback state shared under lock: a shutdown flag, a pending flush count, a deferred
 * exception and queued Int entries.
 */
package codec

class CodecCallback {
    val lock = Any()
    var shutDown = false
    var pendingFlushCount = 0L
    var pendingException: IllegalStateException? = null
    val buffers = ArrayDeque<Int>()

    fun flush() = buffers.clear()
}
