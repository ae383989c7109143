/*
 * Contract for removing a TaskResult from a cache and returning a value.
 */
package tasks

interface TaskContinuation {
    fun removeFromCache(params: TaskResult): Any
}
