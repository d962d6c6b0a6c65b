/*
 * Records in the owner whether the sound pool loaded the clip; status 0 means success, and
 * anything else sets loaded false.
 */
package app.drive;

import android.media.SoundPool;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final ApproachAlert owner;

    public SoundLoadListener(ApproachAlert owner) { this.owner = owner; }

    @Override
    public void onLoadComplete(SoundPool sp, int id, int status) {
        owner.loaded = status == 0;
    }
}
