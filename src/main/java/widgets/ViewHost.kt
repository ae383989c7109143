/*
 * Small view helpers: ViewHost forwards to an Updater, CountingView holds a pending count, and
 * onTimeout marks a TimedView as timed out.
 */
package widgets

class ViewHost(val updater: Updater) {
    fun interface Updater {
        fun update()
    }
}

class CountingView(var pendingCount: Int)

class TimedView {
    var timedOut = false

    companion object {
        fun onTimeout(view: TimedView) {
            view.timedOut = true
        }
    }
}
