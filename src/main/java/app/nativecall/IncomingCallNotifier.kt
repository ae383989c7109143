/*
 * Builds the two PendingIntents offered for an incoming call and tears a call down. Accept reopens
 * MainActivity with the call JSON as an extra. Decline sends ACTION_DECLINE to NativeCallService,
 * whose onStartCommand then calls dismissCall.
 */
package app.nativecall

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import jp.nekodeau.nekodeau.MainActivity
import jp.nekodeau.nekodeau.NativeCallService
import org.json.JSONObject

object IncomingCallNotifier {
    /**
     * UPDATE_CURRENT makes a later call replace the extras of an existing matching PendingIntent,
     * so the newest call's JSON is the one delivered.
     */
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    @JvmStatic
    fun createAcceptIntent(activity: Activity, call: JSONObject): PendingIntent =
        PendingIntent.getActivity(
            activity, 0,
            Intent(activity, MainActivity::class.java)
                .putExtra(NativeCallService.EXTRA_CALL, call.toString())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            FLAGS,
        )

    @JvmStatic
    fun createDeclineIntent(activity: Activity, call: JSONObject): PendingIntent =
        PendingIntent.getService(
            activity, 1,
            Intent(activity, NativeCallService::class.java)
                .setAction(NativeCallService.ACTION_DECLINE)
                .putExtra(NativeCallService.EXTRA_CALL, call.toString()),
            FLAGS,
        )

    @JvmStatic
    fun dismissCall(service: NativeCallService) {
        // The active call is read first to get its callId and mark it ended, and only then is it
        // cleared.
        NativeCallStore.getActiveCall(service)?.let { NativeCallStore.primary.markEnded(service, it.getString("callId")) }
        NativeCallStore.primary.setActiveCall(service, null)
        NativeCallStore.primary.stopRingtone()
        // The service is never bound, so stopSelf leads to onDestroy, which cancels the ringtone
        // again.
        service.stopSelf()
    }
}
