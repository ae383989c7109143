/*
 * Forwards a MediaPlayer error to RingtonePlayer.reportFailure with the player, owner, token and
 * looping flag captured at construction; the what and extra codes are not used.
 */
package app.nativecall;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final RingtonePlayer owner;
    public final int token;
    public final MediaPlayer player;
    public final boolean looping;

    public MediaErrorListener(MediaPlayer mediaPlayer, RingtonePlayer ringtonePlayer, int token, boolean looping) {
        this.owner = ringtonePlayer;
        this.token = token;
        this.player = mediaPlayer;
        this.looping = looping;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        RingtonePlayer.reportFailure(this.player, this.owner, this.token, this.looping);
        // Returning true marks the error handled, so the player does not also call its completion
        // listener.
        return true;
    }
}
