/*
 * Plays an incoming-call ring on a MediaPlayer and reports failures, using generation as a token.
 * start runs only for the current generation, cancel increments it, and each listener and timer
 * checks its captured token and player with isCurrent before acting. A looping start plays the
 * bundled raw ring, and any other start plays the device default ringtone. Preparation is
 * asynchronous: RingtonePreparedListener sets a shared BooleanRef, and RingtoneTimeoutTask stands
 * down once that flag is set. All deferred work runs through the main-thread handler.
 */
package app.nativecall

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import jp.nekodeau.nekodeau.NativeCallService
import jp.nekodeau.nekodeau.R
import kotlin.jvm.internal.Ref

internal class RingtonePlayer(
    val service: NativeCallService,
    @JvmField val onPlaying: DeferredCallAction,
    @JvmField val onFailure: CallResultHandler,
) {
    var player: MediaPlayer? = null

    // Incremented on cancel so that callbacks of a superseded player are ignored.
    var generation = 0

    val handler = Handler(Looper.getMainLooper())

    /**
     * Example: after two cancel calls generation is 2, so only start(2, ...) proceeds, and
     * start(0, ...) or start(1, ...) returns at once.
     */
    fun start(token: Int, loop: Boolean) {
        if (generation != token) return
        // Releases any previous player first, so only one MediaPlayer is held at a time.
        release()
        val p = MediaPlayer()
        player = p
        // The prepared listener sets this flag and the timeout task reads it.
        val prepared = Ref.BooleanRef()
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            p.setOnErrorListener(MediaErrorListener(p, this, token, loop))
            p.setOnPreparedListener(RingtonePreparedListener(token, p, this, prepared, loop))
        } catch (_: Exception) { reportFailure(p, this, token, loop); return }
        try {
            if (loop) {
                service.resources.openRawResourceFd(R.raw.neko_incoming_ring).use { asset ->
                    p.setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                }
            } else {
                // A null default ringtone URI is treated as a failure.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(
                    service, RingtoneManager.TYPE_RINGTONE
                ) ?: run { reportFailure(p, this, token, loop); return }
                p.setDataSource(service, uri)
            }
        } catch (_: Exception) { reportFailure(p, this, token, loop); return }
        // Each failure path goes through reportFailure, which ignores the failure once this player
        // is no longer current.
        try {
            p.prepareAsync()
            // Report a failure if preparation has not finished in time.
            handler.postDelayed(
                RingtoneTimeoutTask(token, p, this, prepared, loop),
                1500L,
            )
        }
        catch (_: Exception) { reportFailure(p, this, token, loop) }
    }

    /**
     * Detaches the listeners before releasing, so a released player fires no callbacks; errors are
     * ignored because the player may be in any state.
     */
    fun release() {
        val current = player
        player = null
        try {
            current?.setOnPreparedListener(null)
            current?.setOnErrorListener(null)
        } catch (_: Exception) {}
        if (current != null) {
            try {
                current.release()
            } catch (_: Exception) {}
        }
    }

    fun cancel() {
        // Removing all handler callbacks also drops pending timeouts and runnables posted for
        // older players.
        generation += 1; handler.removeCallbacksAndMessages(null); release()
    }

    companion object {
        @JvmStatic fun reportFailure(player: MediaPlayer, owner: RingtonePlayer, token: Int, loop: Boolean) {
            if (!isCurrent(owner, token, player)) return
            owner.handler.post(PlaybackRunnable(loop, owner, token, player))
        }

        /**
         * Both checks are needed: the generation check catches a cancel, and the identity check
         * catches a restart with the same token.
         */
        @JvmStatic fun isCurrent(owner: RingtonePlayer, token: Int, player: MediaPlayer): Boolean =
            owner.generation == token && owner.player === player
    }
}
