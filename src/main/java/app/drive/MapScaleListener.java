/*
 * Handles pinch zoom. It keeps the zoom clamped throughout and sets scaling, which the frame loop
 * and drag listener check. Afterward it restarts camera following, or schedules resumeFollowTask
 * for 10 s when follow mode is off.
 */
package app.drive;

import android.os.SystemClock;
import android.view.View;

import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

import uz.xarita.DriveActivity;

/** Zoom gestures: clamp the zoom, resume follow mode or schedule its restore. */
public final class MapScaleListener implements MapLibreMap.OnScaleListener {
    public final DriveActivity activity;

    public MapScaleListener(DriveActivity a) {
        this.activity = a;
    }

    @Override
    public final void onScale(StandardScaleGestureDetector detector) {
        activity.clampZoom();
    }

    @Override
    public final void onScaleBegin(StandardScaleGestureDetector detector) {
        // Set before the follow check, so the frame loop pauses camera moves even when follow mode
        // is already on.
        activity.scaling = true;
        if (activity.followMode) return;
        long now = SystemClock.elapsedRealtime();
        // A pinch begun right after a drag turned follow off is treated as a zoom. Follow mode,
        // the arrow and the frame loop are restored.
        if (now - activity.lastMoveTime < 400L) { // surishdan keyin 400 ms ichida zoom boshlansa — kuzatishga qaytish
            activity.followMode = true;
            activity.arrow.setVisibility(View.VISIBLE);
            this.activity.updateFollowButton();
            this.activity.scheduleFrame();
        }
    }

    @Override
    public final void onScaleEnd(StandardScaleGestureDetector detector) {
        activity.scaling = false;
        activity.clampZoom();
        if (this.activity.followMode) {
            if (activity.hasPosition) {
                // Zeroing the last update time lets the next frame move the camera at once instead
                // of waiting out the 32 ms limit.
                activity.lastCameraUpdate = 0L;
                activity.scheduleFrame();
            }
        } else if (!this.activity.followMode) {
            // As after a drag, any earlier restore is replaced, so following resumes 10 s after
            // this pinch ends.
            activity.arrow.removeCallbacks(activity.resumeFollowTask);
            activity.arrow.postDelayed(activity.resumeFollowTask, 10000L);
        }
    }
}
