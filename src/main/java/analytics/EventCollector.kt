/*
 * Supplies SystemClock.elapsedRealtime, which keeps counting through deep sleep, as the event
 * clock, and passes each event's code and action to its EventListeners.
 */
package analytics

import android.os.SystemClock
import mediacommon.EventListeners
import player.PlayerEventAction

class EventCollector(val listeners: EventListeners) {
    fun currentEventTime() = SystemClock.elapsedRealtime()

    fun sendEvent(time: Long, code: Int, action: PlayerEventAction) = listeners.sendEvent(code, action)
}
