/*
 * Counterpart to RingtonePreparedListener for the timeout case, posted by RingtonePlayer.start
 * 1500 ms after prepareAsync.
 */
package app.nativecall

import android.media.MediaPlayer
import app.nativecall.RingtonePlayer.Companion.isCurrent
import app.nativecall.RingtonePlayer.Companion.reportFailure
import kotlin.jvm.internal.Ref

/** Reports a failure when the player was not prepared in time. */
internal class RingtoneTimeoutTask(
    val token: Int,
    val player: MediaPlayer,
    val owner: RingtonePlayer,
    val preparedFlag: Ref.BooleanRef,
    val loop: Boolean,
) : Runnable {
    override fun run() {
        // Does nothing after a cancel, after a newer start, or once preparation has succeeded.
        if (isCurrent(owner, token, player) && !preparedFlag.element) {
            reportFailure(player, owner, token, loop)
        }
    }
}
