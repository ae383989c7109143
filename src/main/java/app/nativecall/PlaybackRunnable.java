package app.nativecall;

import android.media.MediaPlayer;

public final class PlaybackRunnable implements Runnable {
    public final int phase;
    public final MediaPlayer player;
    public final RingtonePlayer owner;
    public final int token;
    public final boolean looping;

    /**
     * The argument order picks the phase: this overload builds phase 0 and the other builds phase
     * 1.
     */
    public PlaybackRunnable(boolean looping, RingtonePlayer ringtonePlayer, int token, MediaPlayer mediaPlayer) {
        this.phase = 0;
        this.looping = looping;
        this.owner = ringtonePlayer;
        this.token = token;
        this.player = mediaPlayer;
    }

    public PlaybackRunnable(MediaPlayer mediaPlayer, RingtonePlayer ringtonePlayer, int token, boolean looping) {
        this.phase = 1;
        this.player = mediaPlayer;
        this.owner = ringtonePlayer;
        this.token = token;
        this.looping = looping;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.phase) {
            case 0: {
                // Acts only while isCurrent holds for this token and player, so a superseded
                // player is ignored.
                if (RingtonePlayer.isCurrent(this.owner, this.token, this.player)) {
                    // With the flag set, the player is released and "ringtone_missing" reported;
                    // otherwise start is retried with true.
                    if (this.looping) {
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
                        RingtonePlayer.reportFailure(this.player, this.owner, this.token, this.looping);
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
