/*
 * Blocks until the holder's future completes, then stores its value in result.
 */
package tasks

import app.dispatch.ResourceHolder

class HolderTask(private val holder: ResourceHolder, kind: Int) : Runnable {
    override fun run() {
        holder.result = holder.future.get()
    }
}
