// Stand-in for the MapLibre class MapLibreMap: camera, style, listeners and a feature query without a renderer.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.Point;

public final class MapLibreMap {
    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private CameraPosition camera = new CameraPosition(new LatLng(41.31, 69.24), 15, 0, 0);
    private Style style;
    boolean destroyed;

    MapLibreMap(MapView view) {
        projection = new Projection(this, view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /** As in MapLibre, the listeners are asked in order until one returns true. */
    void notifyLongClick(LatLng point) {
        for (OnMapLongClickListener l : longClickListeners) {
            if (l.onMapLongClick(point)) return;
        }
    }

    /**
     * The old style is cleared at once and getStyle() is null until the new one has loaded, which
     * happens in a main-looper post. Only the latest setStyle's callback runs; a style JSON that
     * does not parse never loads.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.loaded = false;
        Style next = new Style(builder.json);
        style = next;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (style != next || destroyed || !next.parsed) return;
            next.loaded = true;
            if (callback != null) callback.onStyleLoaded(next);
        });
    }

    public Style getStyle() {
        return style != null && style.loaded ? style : null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Unset parts of the new position keep their current value; zoom is clamped to 0..25.5. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.getCameraPosition(this);
        CameraPosition c = camera;
        camera = new CameraPosition(p.target != null ? p.target : c.target,
                p.zoom != -1 ? Math.max(0, Math.min(25.5, p.zoom)) : c.zoom,
                p.tilt != -1 ? p.tilt : c.tilt, p.bearing != -1 ? p.bearing : c.bearing);
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * Features of GeoJSON-backed layers (topmost first, as MapLibre orders them) whose geometry
     * reaches into the screen box. Hidden layers and layers below their min zoom are skipped;
     * layers of the style JSON's own (vector) sources give nothing. No ids means all layers.
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        Style s = getStyle();
        if (s == null) return result;
        List<String> ids = layerIds == null ? List.of() : Arrays.asList(layerIds);
        for (int i = s.layers.size() - 1; i >= 0; i--) {
            Layer layer = s.layers.get(i);
            if (!ids.isEmpty() && !ids.contains(layer.getId())) continue;
            if ("none".equals(layer.getVisibility().value) || camera.zoom < layer.getMinZoom()) continue;
            if (!(s.sources.get(layer.getSourceId()) instanceof GeoJsonSource source)) continue;
            for (Feature f : source.querySourceFeatures(null)) {
                if (hits(f.geometry(), box)) result.add(f);
            }
        }
        return result;
    }

    private boolean hits(Geometry g, RectF box) {
        if (g instanceof Point p) return crosses(box, p, p);
        if (g instanceof MultiPoint m) return m.coordinates().stream().anyMatch(p -> crosses(box, p, p));
        if (g instanceof MultiLineString m) return m.lineStrings().stream().anyMatch(l -> hits(l, box));
        if (g instanceof LineString l) {
            List<Point> c = l.coordinates();
            for (int i = 0; i < c.size(); i++) {
                if (crosses(box, c.get(Math.max(0, i - 1)), c.get(i))) return true;
            }
        }
        return false;
    }

    /** Liang-Barsky clip: does the screen segment a-b touch the box? */
    private boolean crosses(RectF box, Point pa, Point pb) {
        PointF a = projection.toScreenLocation(new LatLng(pa.latitude(), pa.longitude()));
        PointF b = projection.toScreenLocation(new LatLng(pb.latitude(), pb.longitude()));
        double dx = b.x - a.x, dy = b.y - a.y, t0 = 0, t1 = 1;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) t0 = Math.max(t0, t);
                else t1 = Math.min(t1, t);
                if (t0 > t1) return false;
            }
        }
        return true;
    }
}
