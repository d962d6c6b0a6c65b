/*
 * Releases the player of a finished voice clip and clears the owner's reference only if it still
 * points at that player. Then it starts the next queued clip.
 */
package app.drive;

import android.media.MediaPlayer;

public final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoicePlayer owner;

    public VoiceCompletionListener(VoicePlayer owner) { this.owner = owner; }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        if (owner.player == mp) owner.player = null;
        owner.playNext();
    }
}
