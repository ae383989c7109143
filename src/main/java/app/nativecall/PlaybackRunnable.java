package app.nativecall;

import android.media.MediaPlayer;

public final class PlaybackRunnable implements Runnable {
    public final int phase;
    public final MediaPlayer player;
    public final RingtonePlayer owner;
    public final int token;
    public final boolean bundledTone;

    /**
     * The argument order picks the phase: this overload builds phase 0 and the other builds phase
     * 1.
     */
    public PlaybackRunnable(boolean bundledTone, RingtonePlayer ringtonePlayer, int token, MediaPlayer mediaPlayer) {
        this.phase = 0;
        this.bundledTone = bundledTone;
        this.owner = ringtonePlayer;
        this.token = token;
        this.player = mediaPlayer;
    }

    public PlaybackRunnable(MediaPlayer mediaPlayer, RingtonePlayer ringtonePlayer, int token, boolean bundledTone) {
        this.phase = 1;
        this.player = mediaPlayer;
        this.owner = ringtonePlayer;
        this.token = token;
        this.bundledTone = bundledTone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.phase) {
            case 0: {
                // Acts only while isCurrent holds for this token and player, so a superseded
                // player is ignored.
                if (RingtonePlayer.isCurrent(this.owner, this.token, this.player)) {
                    // When the bundled tone failed too, the player is released and
                    // "ringtone_missing" reported; otherwise start is retried with the bundled tone.
                    if (this.bundledTone) {
                        this.owner.release();
                        this.owner.onFailure.invoke("ringtone_missing");
                        return;
                    }
                    this.owner.start(this.token, true);
                    return;
                }
                return;
            }
            default: {
                if (RingtonePlayer.isCurrent(this.owner, this.token, this.player)) {
                    // A current player that is not playing is treated as a failure rather than a
                    // success.
                    if (!this.player.isPlaying()) {
                        RingtonePlayer.reportFailure(this.player, this.owner, this.token, this.bundledTone);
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
