/*
 * Tracks elapsed time for an owner's target; FlaggedComponent records the timeout.
 */
package render

class TimeoutTracker(val owner: Owner) {
    var elapsed = 0L

    class Owner(val target: Any)
}

class FlaggedComponent {
    var timedOut = false
}
