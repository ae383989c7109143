/*
 * Wraps an Intent with a CompletableFuture that is completed once the request has been handled.
 */
package app.dispatch

import android.content.Intent
import java.util.concurrent.CompletableFuture

class ServiceIntentRequest(val intent: Intent) {
    val completion = CompletableFuture<Void?>()
}
