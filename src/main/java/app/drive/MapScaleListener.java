package app.drive;

import android.os.SystemClock;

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
        String[] strArr = DriveActivity.kindKeys;
        activity.clampZoom();
    }

    @Override
    public final void onScaleBegin(StandardScaleGestureDetector detector) {
        DriveActivity b10 = activity;
        // scaling is set before the follow check, so the frame loop only clamps zoom and drags are
        // ignored for the whole pinch.
        b10.scaling = true;
        if (b10.followMode) return;
        long now = SystemClock.elapsedRealtime();
        if (now - b10.lastMoveTime < 400L) { // surishdan keyin 400 ms ichida zoom boshlansa — kuzatishga qaytish
            b10.followMode = true;
            // 0 is View.VISIBLE.
            this.activity.arrow.setVisibility(0);
            this.activity.updateFollowButton();
            this.activity.scheduleFrame();
        }
    }

    @Override
    public final void onScaleEnd(StandardScaleGestureDetector detector) {
        DriveActivity b10 = activity;
        b10.scaling = false;
        b10.clampZoom();
        if (this.activity.followMode) {
            if (b10.hasPosition) {
                // Zeroing lastCameraUpdate lets the next frame move the camera at once instead of
                // waiting up to 32 ms.
                b10.lastCameraUpdate = 0L;
                b10.scheduleFrame();
            }
        } else if (!this.activity.followMode) {
            // Outside follow mode, the same 10 s restore as after a drag is re-armed.
            b10.arrow.removeCallbacks(b10.resumeFollowTask);
            b10.arrow.postDelayed(b10.resumeFollowTask, 10000L);
        }
    }
}
