// Stand-in for the MapLibre gestures class StandardScaleGestureDetector; wraps Android's ScaleGestureDetector.
package org.maplibre.android.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class StandardScaleGestureDetector {
    private final ScaleGestureDetector detector;
    private MotionEvent currentEvent;

    public StandardScaleGestureDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        detector = new ScaleGestureDetector(context, listener);
        detector.setQuickScaleEnabled(false); // one-finger drags stay moves
    }

    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        return detector.onTouchEvent(event);
    }

    public MotionEvent getCurrentEvent() {
        return currentEvent;
    }

    public float getScaleFactor() {
        return detector.getScaleFactor();
    }

    public boolean isInProgress() {
        return detector.isInProgress();
    }
}
