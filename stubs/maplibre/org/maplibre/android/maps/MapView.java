// Stand-in for the MapLibre class MapView; no renderer, only the map model and its touch gestures.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;

public class MapView extends FrameLayout {
    private final MapLibreMap map = new MapLibreMap(this);
    private final MoveGestureDetector moveDetector = new MoveGestureDetector();
    private final StandardScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean moving;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new StandardScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                for (MapLibreMap.OnScaleListener l : map.scaleListeners) l.onScaleBegin(scaleDetector);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                CameraPosition c = map.getCameraPosition();
                double zoom = c.zoom + Math.log(d.getScaleFactor()) / Math.log(2);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(c).zoom(zoom).build()));
                for (MapLibreMap.OnScaleListener l : map.scaleListeners) l.onScale(scaleDetector);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                for (MapLibreMap.OnScaleListener l : map.scaleListeners) l.onScaleEnd(scaleDetector);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.notifyLongClick(map.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleDetector.isInProgress()) return false;
                if (!moving) {
                    moving = true;
                    for (MapLibreMap.OnMoveListener l : map.moveListeners) l.onMoveBegin(moveDetector);
                }
                // The content follows the finger, so the centre moves against the drag.
                PointF centre = new PointF(getWidth() / 2f + dx, getHeight() / 2f + dy);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(map.getCameraPosition())
                        .target(map.getProjection().fromScreenLocation(centre)).build()));
                for (MapLibreMap.OnMoveListener l : map.moveListeners) l.onMove(moveDetector);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        moveDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (moving && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            moving = false;
            for (MapLibreMap.OnMoveListener l : map.moveListeners) l.onMoveEnd(moveDetector);
        }
        return true;
    }

    /** Hands the view's one map to the callback on the main looper (never after onDestroy). */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Every call posts to the main looper here, even when the map already exists. MapLibre's
        // MapView instead calls the callback at once when its map is already ready.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        map.destroyed = true;
    }

    public void onLowMemory() {
    }

    /**
     * Writes nothing to the bundle. MapLibre's MapView saves the camera position and UI settings
     * here so that onCreate can restore them.
     */
    public void onSaveInstanceState(Bundle outState) {
    }
}
