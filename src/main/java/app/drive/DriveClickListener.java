/*
 * Sends view clicks to activity actions by mode: skip the map pack, retry its download, turn
 * highway, language or 3D off, or resume following.
 */
package app.drive;

import android.view.View;

import uz.xarita.DriveActivity;

public final class DriveClickListener implements View.OnClickListener {
    public final int mode; public final DriveActivity activity;

    public DriveClickListener(DriveActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                // Setting isDestroyed stops a later DriveTask mode 4 from showing the failure
                // view; the map then starts without local tiles.
                activity.isDestroyed = true;
                activity.packView.setVisibility(View.GONE);
                if (!activity.mapCreated) activity.initMap(false);
                break;
            case 1:
                activity.startMapPackDownload();
                break;
            case 2:
                activity.setHighway(false);
                break;
            case 3:
                activity.setLanguage(false);
                break;
            case 4:
                activity.resumeFollow();
                break;
            default:
                activity.set3d(false);
        }
    }
}
