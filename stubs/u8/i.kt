// Stand-in for Firebase's task completion source (outside code).
package u8

import java.util.concurrent.CompletableFuture

class i {
    @JvmField val a = CompletableFuture<Any?>()

    fun a(e: Exception) = a.completeExceptionally(e)

    fun b(value: Any?) = a.complete(value)
}
