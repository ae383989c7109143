/*
 * Handles the end of MediaPlayer preparation for RingtonePlayer: a stale callback does nothing, a
 * silenced ringer ends in onFailure, and otherwise playback starts and a follow-up runnable is
 * scheduled.
 */
package app.nativecall

import android.media.AudioManager
import android.media.MediaPlayer
import app.nativecall.RingtonePlayer.Companion.isCurrent
import app.nativecall.RingtonePlayer.Companion.reportFailure
import kotlin.jvm.internal.Ref

/** Starts looping playback once the player is prepared, unless the ringer is silenced. */
internal class RingtonePreparedListener(
    val token: Int,
    val player: MediaPlayer,
    val owner: RingtonePlayer,
    val preparedFlag: Ref.BooleanRef,
    val loop: Boolean,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        if (!isCurrent(owner, token, player)) return
        // Set before the ringer check, so RingtoneTimeoutTask stands down even on the silent path.
        preparedFlag.element = true
        val audio = owner.service.getSystemService(AudioManager::class.java)
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            audio.getStreamVolume(AudioManager.STREAM_RING) == 0) {
            owner.release()
            // Calls onFailure directly instead of going through reportFailure, because the player
            // was just released.
            owner.onFailure.invoke("ringtone_silent")
            return
        }
        try {
            player.isLooping = true
            player.start()
            // Posted 150 ms later through the owner's main-thread handler, so cancel removes it.
            owner.handler.postDelayed(PlaybackRunnable(player, owner, token, loop), 150L)
        } catch (_: Exception) {
            reportFailure(player, owner, token, loop)
        }
    }
}
