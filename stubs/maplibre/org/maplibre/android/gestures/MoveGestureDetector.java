// Stand-in for the MapLibre gestures class MoveGestureDetector; carries the touch event being handled.
package org.maplibre.android.gestures;

import android.view.MotionEvent;

public class MoveGestureDetector {
    private MotionEvent currentEvent;

    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        return true;
    }

    public MotionEvent getCurrentEvent() {
        return currentEvent;
    }
}
