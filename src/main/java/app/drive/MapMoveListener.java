/*
 * Leaves follow mode when the user starts a one-finger drag of the map, hiding the arrow and
 * refreshing the follow button. When the drag ends, it schedules resumeFollowTask to run 10 s
 * later.
 */
package app.drive;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

import uz.xarita.DriveActivity;

/** Map move gestures: leave follow mode and schedule its restore. */
public final class MapMoveListener implements MapLibreMap.OnMoveListener {
    public final DriveActivity activity;

    public MapMoveListener(DriveActivity a) {
        this.activity = a;
    }

    @Override
    public final void onMove(MoveGestureDetector detector) {
    }

    @Override
    public final void onMoveBegin(MoveGestureDetector detector) {
        // Drags during a pinch, and drags with more than one pointer, leave follow mode unchanged.
        if (!activity.scaling) {
            MotionEvent ev = detector.getCurrentEvent();
            if (ev == null || ev.getPointerCount() <= 1) {
                activity.followMode = false;
                // MapScaleListener reads this time: a pinch starting within 400 ms of it turns
                // following back on.
                activity.lastMoveTime = SystemClock.elapsedRealtime();
                activity.arrow.setVisibility(View.GONE);
                activity.arrow.removeCallbacks(activity.resumeFollowTask);
                activity.updateFollowButton();
            }
        }
    }

    @Override
    public final void onMoveEnd(MoveGestureDetector detector) {
        if (!activity.followMode) {
            // Removing before posting leaves one pending restore, timed from the latest drag end.
            activity.arrow.removeCallbacks(activity.resumeFollowTask);
            activity.arrow.postDelayed(activity.resumeFollowTask, 10000L);
        }
    }
}
