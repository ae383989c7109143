/*
 * Binds a PlaybackCallback to one fixed Bundle, so callers pass only the PlaybackOptions and
 * onEvents forwards both.
 */
package adapters

import android.os.Bundle
import common.PlaybackCallback
import common.PlaybackOptions

class CallbackAdapter(private val result: PlaybackCallback, private val extras: Bundle) {
    fun onEvents(options: PlaybackOptions) = result.onEvents(options, extras)
}
