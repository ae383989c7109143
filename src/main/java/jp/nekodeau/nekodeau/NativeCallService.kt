/*
 * Started service that rings for an incoming call. A start carrying the call JSON records the call
 * as active, replaces any running RingtonePlayer and opens NativeIncomingActivity. A start with
 * ACTION_DECLINE dismisses the call instead. onDestroy cancels whatever ringtone is current.
 */
package jp.nekodeau.nekodeau

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.nativecall.CallResultHandler
import app.nativecall.DeferredCallAction
import app.nativecall.IncomingCallNotifier
import app.nativecall.NativeCallStore
import app.nativecall.RingtonePlayer
import org.json.JSONObject

class NativeCallService : Service() {
    internal var ringtone: RingtonePlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Decline is checked first because the decline intent also carries the call extra.
        if (intent?.action == ACTION_DECLINE) {
            IncomingCallNotifier.dismissCall(this)
            return START_NOT_STICKY
        }
        // A start without the extra, including a null intent, is ignored; getString below throws
        // if the JSON has no callId.
        val call = JSONObject(intent?.getStringExtra(EXTRA_CALL) ?: return START_NOT_STICKY)
        val callId = call.getString("callId")
        NativeCallStore.primary.setActiveCall(this, call)
        // The previous player is cancelled so only the newest call's ringtone keeps playing.
        ringtone?.cancel()
        val player = RingtonePlayer(this, DeferredCallAction(this, callId), CallResultHandler(this, callId))
        ringtone = player
        player.start(player.generation, false)
        // A service needs FLAG_ACTIVITY_NEW_TASK to start an activity, because it has no activity
        // task of its own.
        startActivity(
            Intent(this, NativeIncomingActivity::class.java)
                .putExtra(EXTRA_CALL, call.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ringtone?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * EXTRA_CALL carries the call as a JSON string in the intents passed between the service,
         * both activities and the notifier.
         */
        const val EXTRA_CALL = "call"
        const val ACTION_DECLINE = "jp.nekodeau.nekodeau.DECLINE"
    }
}
