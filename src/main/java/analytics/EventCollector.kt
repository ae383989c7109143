package analytics

import android.os.SystemClock
import mediacommon.EventListeners
import player.PlayerEventAction

class EventCollector(val listeners: EventListeners) {
    val eventTimes = HashMap<Int, Long>()

    fun currentEventTime() = SystemClock.elapsedRealtime()

    fun sendEvent(time: Long, code: Int, action: PlayerEventAction) {
        eventTimes[code] = time
        listeners.sendEvent(code, action)
    }
}
