/*
 * PlayerImpl keeps the play-when-ready flag together with the reason code of its last change.
 * QueuedMessage carries a typed payload to a Target and lets a waiting thread learn when it has
 * been processed.
 */
package player

import analytics.EventCollector
import android.content.Context
import mediacommon.StateHolder

class PlayerImpl(val context: Context, val audioSessionState: StateHolder) {
    var playWhenReady = false
    var playWhenReadyReason = 0

    /**
     * The reason and the flag are written together; the dispatch tests expect a becoming-noisy
     * event to set reason 3 and false.
     */
    fun updatePlayWhenReady(reason: Int, playWhenReady: Boolean) {
        playWhenReadyReason = reason
        this.playWhenReady = playWhenReady
    }
}

class PlayerInternals(val analytics: EventCollector)

class PlayerEventAction(val kind: Int)

class PlayerException(message: String) : Exception(message)

class QueuedMessage(val target: Target, val type: Int, val payload: Any?) {
    /**
     * delivered records the outcome passed to markProcessed, while processed becomes true whatever
     * that outcome is.
     */
    var delivered = false
    var processed = false

    fun interface Target {
        fun handleMessage(type: Int, payload: Any?)
    }

    /**
     * Synchronized on the message itself, so the notifyAll below holds the monitor it needs.
     * Waiting threads should loop on processed, because a wakeup alone does not prove completion.
     */
    @Synchronized
    fun markProcessed(delivered: Boolean) {
        this.delivered = delivered
        processed = true
        (this as Object).notifyAll()
    }
}
