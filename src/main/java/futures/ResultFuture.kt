/*
 * A CompletableFuture whose addListener runs the runnable after completion, either on the
 * completing thread or at once if the future is already done.
 */
package futures

import java.util.concurrent.CompletableFuture
import results.ListenableResult

class ResultFuture : CompletableFuture<Any?>(), ListenableResult {
    override fun addListener(r: Runnable) {
        thenRun(r)
    }
}
