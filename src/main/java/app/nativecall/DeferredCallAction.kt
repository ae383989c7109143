/*
 * Both callbacks record the call named by callId with status "ringing" through NativeCallRecorder,
 * and CallResultHandler also passes along an error code.
 */
package app.nativecall

import android.content.Context

internal class DeferredCallAction(val context: Context, val callId: String) {
    fun invoke() = NativeCallRecorder.recordNativeCall(context, callId, "ringing")
}

internal class CallResultHandler(val context: Context, val callId: String) {
    fun invoke(errorCode: String) = NativeCallRecorder.recordNativeCall(context, callId, "ringing", errorCode)
}
