/*
 * Holders for deferred runnables: a single nullable pending runnable, and a queue that runPending
 * runs so each queued runnable runs at most once.
 */
package activity

class PendingRunnableHolder(var pending: Runnable?)

class ActivityCallbacks {
    val queued = ArrayList<Runnable>()

    companion object {
        fun runPending(callbacks: ActivityCallbacks) {
            // Snapshot and clear before running, so any runnable queued during this pass waits for
            // the next call.
            val runs = callbacks.queued.toList()
            callbacks.queued.clear()
            runs.forEach { it.run() }
        }
    }
}
