/*
 * Callback that takes playback options plus a Bundle of extras; PlaybackOptions has no fields.
 */
package common

import android.os.Bundle

fun interface PlaybackCallback {
    fun onEvents(options: PlaybackOptions, extras: Bundle)
}

class PlaybackOptions
