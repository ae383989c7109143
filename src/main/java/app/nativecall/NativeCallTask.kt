/*
 * Runs one of two jobs, chosen by kind, on whatever thread executes it: kind 0 posts a call
 * delivery receipt to the stored API base, and kind 1 builds FirebaseOptions, registers a named
 * FirebaseApp and completes a TaskCompletionSource. Each public constructor fixes kind and fills
 * the three untyped arg slots in the order that run casts them back, so the constructors and run
 * must stay in step. The receipt path reads the installation id and the decrypted credentials that
 * NativeCallStore saved, and it calls the caller's release callback when it ends.
 */
package app.nativecall

import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore.PigeonFirebaseOptions
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject
import qc.n_2

/** Uploads a call delivery receipt, or initializes a Firebase app for the core plugin. */
internal class NativeCallTask private constructor(
    val kind: Int,
    val context: Context?,
    val callId: String,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
) : Runnable {
    /**
     * Receipt form: stage goes in arg1, errorCode in arg2 and release in arg3.
     */
    constructor(
        applicationContext: Context,
        callId: String,
        stage: String,
        errorCode: String?,
        release: (() -> Unit)?,
    ) : this(0, applicationContext, callId, stage, errorCode, release)

    /**
     * Firebase form: appName takes the callId slot and becomes the FirebaseApp name, while
     * options, result and executor fill arg1 to arg3.
     */
    constructor(
        applicationContext: Context?,
        appOptions: PigeonFirebaseOptions,
        appName: String,
        result: TaskCompletionSource<Any?>,
        executor: n_2,
    ) : this(1, applicationContext, appName, appOptions, result, executor)

    override fun run() {
        if (kind == 0) {
            @Suppress("UNCHECKED_CAST")
            deliverReceipt(callId, arg1 as String, arg2 as String?, arg3 as (() -> Unit)?)
            return
        }
        val appOptions = arg1 as PigeonFirebaseOptions
        @Suppress("UNCHECKED_CAST")
        val result = arg2 as TaskCompletionSource<Any?>
        val executor = arg3 as n_2
        // Any failure from here on, including the missing context, goes to result.setException
        // instead of escaping run.
        try {
            val ctx = context ?: throw IllegalStateException(
                "FlutterFirebaseCorePlugin is not attached to an engine"
            )
            val builder = FirebaseOptions.Builder()
            val apiKey = appOptions.apiKey
            // checkNotEmpty throws for a null or empty value, which fails the task before any app
            // is registered.
            Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.")
            builder.apiKey = apiKey
            val applicationId = appOptions.appId
            Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.")
            val firebaseOptions = FirebaseOptions(
                applicationId,
                builder.apiKey,
                appOptions.databaseURL,
                appOptions.trackingId,
                appOptions.messagingSenderId,
                appOptions.storageBucket,
                null,
                appOptions.projectId,
            )
            // Throws when this thread already has a Looper, which is fine here.
            try { Looper.prepare() } catch (_: Exception) {}
            // The auth domain is keyed by the app name, the same name that initializeApp registers
            // below.
            appOptions.authDomain?.let { FlutterFirebasePlugin.customAuthDomain.put(callId, it) }
            // initializeApp throws if an app with this name already exists, and that failure also
            // reaches setException.
            val fbApp = FirebaseApp.initializeApp(ctx, firebaseOptions, callId)
            val source = TaskCompletionSource<Any?>()
            FlutterFirebasePlugin.cachedThreadPool.execute(
                qc.m_2(fbApp, source, executor)
            )
            // Tasks.await blocks until source completes and rethrows its failure, so run must not
            // execute on the main thread, where await throws.
            result.setResult(Tasks.await(source.task))
        } catch (e: Exception) {
            result.setException(e)
        }
    }
    private fun deliverReceipt(
        callId: String,
        stage: String,
        errorCode: String?,
        release: (() -> Unit)?,
    ) {
        // The release callback runs in finally, whether the receipt was sent, skipped or failed.
        try {
            sendReceipt(callId, stage, errorCode)
        } catch (_: Exception) {
            Log.w("NekoNativeCall", "receipt transport unavailable")
        } finally {
            release?.invoke()
        }
    }

    private fun sendReceipt(callId: String, stage: String, errorCode: String?) {
        // Only the receipt constructor leads here, and it takes a non-null context.
        val ctx = context!!
        val p = ctx.getSharedPreferences(
            NativeCallStore.PREFS_NAME,
            Context.MODE_PRIVATE,
        )
        // This literal key must match the store's installation key.
        val installation = p.getString("installation", null)
        val credentials = NativeCallStore.loadCredentials(ctx)
        // Without an installation id or decryptable credentials, the receipt is skipped without
        // any log.
        if (installation == null || credentials == null) return
        val (base, token) = credentials
        val payload = JSONObject()
            .put("action", "callDeliveryReceipt")
            .put("installationId", installation)
            .put("callId", callId)
            .put("stage", stage)
        if (errorCode != null) payload.put("errorCode", errorCode)
        val connection = URL("$base/api/action").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                // The short timeouts limit how long the executing thread stays blocked.
                connectTimeout = 1_500
                readTimeout = 1_500
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request; the body is never read, and a status
                // outside 200 to 299 is only logged.
                val status = responseCode
                if (status !in 200..299) Log.w("NekoNativeCall", "receipt not accepted")
            }
        } finally {
            connection.disconnect()
        }
    }
}
