package playback

import adapters.CallbackAdapter
import android.os.Bundle
import app.dispatch.SubtitleCue
import common.PlaybackOptions

class PlaybackSource(val extras: Bundle)

class ConfigEntry(val periodId: String?, val timeline: Any)

open class PlayerHandle

class PlayerState : PlayerHandle() {
    val sessionTracker = SessionTracker()
    var pendingVideoFormat: SubtitleCue? = null
    var pendingAudioFormat: SubtitleCue? = null
    var pendingTextFormat: SubtitleCue? = null

    fun dispatchEvents(options: PlaybackOptions, callback: CallbackAdapter) = callback.onEvents(options)
}

class SessionTracker {
    private val ids = HashMap<Pair<Any, String>, Int>()

    fun sessionIdFor(timeline: Any, periodId: String) = ids.getOrPut(timeline to periodId) { ids.size }
}
