/*
 * Pairs an active flag with an optional task that can be started.
 */
package controller

class StartController(@JvmField val active: Boolean, @JvmField val task: StartableTask?)

interface StartableTask {
    fun start()
}
