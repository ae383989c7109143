/*
 * Contract for registering a runnable to run once a result is ready.
 */
package results

interface ListenableResult {
    fun addListener(r: Runnable)
}
