/*
 * Player-side state: a SessionTracker that assigns session ids, one optional pending format update
 * per track kind (video, audio and text), and event dispatch through a CallbackAdapter.
 */
package playback

import adapters.CallbackAdapter
import android.os.Bundle
import app.dispatch.PendingFormatUpdate
import common.PlaybackOptions

class PlaybackSource(val extras: Bundle)

class ConfigEntry(val periodId: String?, val timeline: Any)

open class PlayerHandle

class PlayerState : PlayerHandle() {
    val sessionTracker = SessionTracker()
    var pendingVideoFormat: PendingFormatUpdate? = null
    var pendingAudioFormat: PendingFormatUpdate? = null
    var pendingTextFormat: PendingFormatUpdate? = null

    /**
     * Forwards to the adapter, which adds its stored Bundle.
     */
    fun dispatchEvents(options: PlaybackOptions, callback: CallbackAdapter) = callback.onEvents(options)
}

class SessionTracker {
    private val ids = HashMap<Pair<Any, String>, Int>()

    /**
     * Ids follow first-seen order: the first (timeline, periodId) pair gets 0, the next new pair
     * gets 1, and a repeated pair returns its existing id.
     */
    fun sessionIdFor(timeline: Any, periodId: String) = ids.getOrPut(timeline to periodId) { ids.size }
}
