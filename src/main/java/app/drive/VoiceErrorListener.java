/*
 * Handles a playback error the same way as completion: release the player, clear the matching
 * reference, then play the next clip.
 */
package app.drive;

import android.media.MediaPlayer;

public final class VoiceErrorListener implements MediaPlayer.OnErrorListener {
    public final VoicePlayer owner;

    public VoiceErrorListener(VoicePlayer owner) { this.owner = owner; }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.release();
        if (owner.player == mp) owner.player = null;
        owner.playNext();
        // Returning true marks the error as handled, so the completion listener is not
        // called as well.
        return true;
    }
}
