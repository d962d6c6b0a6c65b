/*
 * Finishes a style load. Both modes run setupStyle, set styleLoaded true and refresh the hot spot.
 * Mode 0, which DriveTask uses after switching to local tiles, also resets lastCameraUpdate to 0
 * first.
 */
package app.drive;

import org.maplibre.android.maps.Style;

import uz.xarita.DriveActivity;

public final class StyleLoadedListener implements Style.OnStyleLoaded {
    public final DriveActivity activity; public final int mode;

    public StyleLoadedListener(DriveActivity activity, int mode) { this.activity = activity; this.mode = mode; }

    @Override
    public void onStyleLoaded(Style style) {
        if (mode == 0) {
            activity.setupStyle(style);
            activity.styleLoaded = true;
            activity.lastCameraUpdate = 0;
            activity.updateHotSpot();
        } else {
            activity.setupStyle(style);
            activity.styleLoaded = true;
            activity.updateHotSpot();
        }
    }
}
