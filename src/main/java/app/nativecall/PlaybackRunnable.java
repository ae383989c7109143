/*
 * Deferred check on one ringtone playback attempt, whose phase is set by which constructor was
 * used; the two constructors differ only in argument order. Both phases act only while
 * RingtonePlayer.isCurrent still matches owner, index and player, so a runnable left over from a
 * replaced player does nothing. Phase 0 releases the owner and reports "ringtone_missing" when
 * flag is set, and otherwise restarts playback at the same index. Phase 1 reports a failure if the
 * player is not playing, and otherwise signals onPlaying.
 */
package app.nativecall;

import android.media.MediaPlayer;

public final class PlaybackRunnable implements Runnable {
    public final int phase;
    public final MediaPlayer player;
    public final RingtonePlayer owner;
    public final int index;
    public final boolean flag;

    public PlaybackRunnable(boolean flag, RingtonePlayer ringtonePlayer, int index, MediaPlayer mediaPlayer) {
        this.phase = 0;
        this.flag = flag;
        this.owner = ringtonePlayer;
        this.index = index;
        this.player = mediaPlayer;
    }

    public PlaybackRunnable(MediaPlayer mediaPlayer, RingtonePlayer ringtonePlayer, int index, boolean flag) {
        this.phase = 1;
        this.player = mediaPlayer;
        this.owner = ringtonePlayer;
        this.index = index;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.phase) {
            case 0: {
                if (RingtonePlayer.isCurrent(this.owner, this.index, this.player)) {
                    if (this.flag) {
                        this.owner.release();
                        this.owner.onFailure.invoke("ringtone_missing");
                        return;
                    }
                    this.owner.start(this.index, true);
                    return;
                }
                return;
            }
            default: {
                if (RingtonePlayer.isCurrent(this.owner, this.index, this.player)) {
                    // Here flag fills the same reportFailure slot that MediaErrorListener fills
                    // with its looping value.
                    if (!this.player.isPlaying()) {
                        RingtonePlayer.reportFailure(this.player, this.owner, this.index, this.flag);
                    } else {
                        this.owner.onPlaying.invoke();
                    }
                    return;
                }
                return;
            }
        }
    }
}
