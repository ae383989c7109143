/*
 * Couples a BroadcastReceiver for audio-becoming-noisy broadcasts with its controller and with a
 * listener that reaches the player; registered records whether the receiver is registered.
 */
package media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import app.dispatch.DispatchTask
import player.PlayerImpl

class ReceiverController(val context: Context, listener: PlaybackReceiver.Listener) {
    val receiver = PlaybackReceiver(this, listener)
    var registered = false
}

class PlaybackReceiver(val controller: ReceiverController, val listener: Listener) : BroadcastReceiver() {
    class Listener(val player: PlayerImpl)

    override fun onReceive(context: Context, intent: Intent) {
        /**
         * Only ACTION_AUDIO_BECOMING_NOISY triggers a dispatch, run synchronously as kind 4. The
         * tests expect this to pause the player only while the controller is marked registered.
         */
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) DispatchTask(this, 4).run()
    }
}

object AudioManagers {
    /**
     * The non-null cast throws, and does not return null, if no audio service is available.
     */
    fun get(context: Context) = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
