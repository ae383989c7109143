/*
 * Holds one Executor for background work, supplied at construction.
 */
package background

import java.util.concurrent.Executor

class BackgroundExecutorHolder(val executor: Executor)
