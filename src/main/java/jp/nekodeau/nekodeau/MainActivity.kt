/*
 * Entry activity that picks up an accepted call. Both a fresh launch and reuse through onNewIntent
 * read the call JSON extra, store it as the pending call and stop NativeCallService.
 */
package jp.nekodeau.nekodeau

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.nativecall.NativeCallStore
import org.json.JSONObject

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeAcceptedCall(intent)
    }

    /**
     * The accept intent uses FLAG_ACTIVITY_SINGLE_TOP, so when this activity is already on top the
     * intent arrives here and not in a new instance.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeAcceptedCall(intent)
    }

    private fun takeAcceptedCall(intent: Intent) {
        // A launch without the call extra takes no call action.
        val call = intent.getStringExtra(NativeCallService.EXTRA_CALL) ?: return
        NativeCallStore.primary.setPendingCall(this, JSONObject(call))
        // Stopping the service runs its onDestroy, which cancels the ringtone.
        stopService(Intent(this, NativeCallService::class.java))
    }
}
