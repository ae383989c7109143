/*
 * Holds a window index and an optional period id, matching the first two BatchHandler arguments.
 */
package source

import loading.ConfigSource

class BatchParams(val windowIndex: Int, val periodId: String?)

fun interface BatchHandler {
    fun handleEvent(windowIndex: Int, periodId: String?, client: ConfigSource)
}
