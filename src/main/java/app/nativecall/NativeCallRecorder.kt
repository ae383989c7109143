/*
 * Saves a native call's last stage, error and receipt time to private preferences, then queues a
 * NativeCallTask with the same values on a shared pool.
 */
package app.nativecall

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object NativeCallRecorder {
    /**
     * Three fixed threads; any further tasks wait in the pool's queue.
     */
    @JvmField
    val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Stores the latest stage and error of a native call, then hands the
     * receipt to a background task.
     */
    @JvmStatic
    fun recordNativeCall(
        context: Context,
        callId: String,
        stage: String,
        error: String? = null,
        fallback: DeferredAction? = null
    ) {
        val appContext = context.applicationContext!!
        val prefs = appContext.getSharedPreferences(NativeCallStore.PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes in the background, and a null error removes lastError.
        prefs.edit()
            .putString("lastStage", stage)
            .putString("lastError", error)
            .putLong("lastReceiptAt", System.currentTimeMillis())
            .apply()

        // A null fallback passes null; otherwise the task gets a lambda that calls invoke.
        executor.execute(NativeCallTask(appContext, callId, stage, error, fallback?.let { f -> { f.invoke() } }))
    }
}
