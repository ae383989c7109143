/*
 * Runs one batch and returns its result, which may be null.
 */
package sync

interface BatchRunner {
    fun runBatch(): Any?
}
