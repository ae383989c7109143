/*
 * Contract for attaching a PlaybackCallback for an untyped parameter object.
 */
package events

import common.PlaybackCallback

interface AttachListener {
    fun attach(params: Any, result: PlaybackCallback)
}
