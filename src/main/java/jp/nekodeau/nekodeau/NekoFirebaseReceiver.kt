/*
 * Receives push data: copies the extras into a JSON call object, starts NativeCallService with it
 * and records the call as "received".
 */
package jp.nekodeau.nekodeau

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.nativecall.DeferredAction
import app.nativecall.NativeCallRecorder
import org.json.JSONObject

class NekoFirebaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without extras or without a string callId are ignored.
        val extras = intent.extras ?: return
        val callId = extras.getString("callId") ?: return
        val call = JSONObject()
        // getString returns null for a non-string extra, and JSONObject.put with a null value
        // removes the key, so only string extras end up in the call.
        for (key in extras.keySet()) call.put(key, extras.getString(key))
        // goAsync keeps the broadcast alive past onReceive; the DeferredAction given to
        // recordNativeCall holds the resulting PendingResult.
        val pendingResult = goAsync()
        context.startService(
            Intent(context, NativeCallService::class.java).putExtra(NativeCallService.EXTRA_CALL, call.toString())
        )
        NativeCallRecorder.recordNativeCall(context, callId, "received", null, DeferredAction(pendingResult, 0))
    }
}
