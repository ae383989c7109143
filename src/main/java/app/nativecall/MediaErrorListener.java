package app.nativecall;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final RingtonePlayer owner;
    public final int resourceId;
    public final MediaPlayer player;
    public final boolean looping;

    public MediaErrorListener(MediaPlayer mediaPlayer, RingtonePlayer ringtonePlayer, int resourceId, boolean looping) {
        this.owner = ringtonePlayer;
        this.resourceId = resourceId;
        this.player = mediaPlayer;
        this.looping = looping;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        MediaPlayer player = this.player;
        boolean looping = this.looping;
        RingtonePlayer.reportFailure(player, this.owner, this.resourceId, looping);
        return true;
    }
}
