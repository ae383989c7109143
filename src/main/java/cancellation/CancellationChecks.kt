/*
 * Reports whether a platform CancellationSignal has been cancelled, without throwing.
 */
package cancellation

import android.os.CancellationSignal

object CancellationChecks {
    fun isCancelled(signal: CancellationSignal) = signal.isCanceled
}
