/*
 * Holds a single Executor supplied by the caller.
 */
package executor

import java.util.concurrent.Executor

class ExecutorHolder(val executor: Executor)
