/*
 * Result contract that exposes only notImplemented, which the dispatch tests call through kind 24.
 */
package channels

interface PendingResult {
    fun notImplemented()
}
