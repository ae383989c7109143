/*
 * An Executor that queues runnables and, for each submission, hands the underlying executor a
 * kind-5 DispatchTask. That task shares this queue and the running flag.
 */
package concurrent

import app.dispatch.DispatchTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class SerialExecutor(val executor: Executor) : Executor {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean()

    override fun execute(r: Runnable) {
        queue.offer(r)
        // The runnable is queued first so the posted task can find it. The tests show kind 5
        // draining past a runnable that throws by reposting itself.
        executor.execute(DispatchTask(this, 5))
    }
}
