// Stand-in for Firebase's Tasks.await (outside code).
package r1

import java.util.concurrent.CompletableFuture

object h_2 {
    @JvmStatic
    fun b(task: CompletableFuture<Any?>): Any? = task.get()
}
