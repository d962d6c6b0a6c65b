/*
 * Robolectric tests of routing by long press: a press on the map view, held past the long-press
 * timeout, asks for a route from the latest fix to the pressed point. The result is read back from
 * the "route" GeoJSON source of the stub map's style, while statusKey and statusText report
 * progress and failures such as "routing", "gps_wait" and "route_down".
 */
package uz.xarita;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void longPressDrawsRouteFromFixToPressedPoint() throws Exception {
        server = Drive.server(0);
        DriveActivity activity = Drive.start().get();
        // route() returns an empty list while getStyle() is null, and the stub map keeps it null
        // until its posted style load has run.
        Drive.until(() -> !activity.packView.isShown() && activity.styleLoaded);
        Drive.send(Drive.fix(LocationManager.GPS_PROVIDER, 41.3, 69.279, 0f, 0f));
        Drive.idleFor(2000);
        // The expected end point comes from the same projection and the same screen point that the
        // press will use.
        LatLng pressed = activity.map.getProjection().fromScreenLocation(new PointF(60, 80));
        longPress(activity, 60, 80);
        // statusKey is already "routing" when the press ends, before any route has arrived.
        assertEquals("routing", activity.statusKey);
        Drive.until(() -> !route(activity).isEmpty());
        List<Point> line = ((LineString) route(activity).get(0).geometry()).coordinates();
        Point start = line.get(0), end = line.get(line.size() - 1);
        assertEquals(41.3, start.latitude(), 1e-9);
        assertEquals(69.279, start.longitude(), 1e-9);
        assertEquals(pressed.getLatitude(), end.latitude(), 1e-6);
        assertEquals(pressed.getLongitude(), end.longitude(), 1e-6);
        assertFalse(activity.statusText.isShown());
    }

    @Test
    public void longPressWithoutFixOrRouteServerShowsStatus() throws Exception {
        DriveActivity waiting = Drive.launch().get();
        longPress(waiting, 60, 80);
        assertTrue(waiting.statusText.isShown());
        assertEquals(DriveActivity.statusMessage("gps_wait"), waiting.statusText.getText().toString());

        // No Drive.server is started in this test; with a fix, the press ends with statusKey
        // "route_down", a visible status and no features in the route source.
        DriveActivity activity = Drive.start().get();
        Drive.send(Drive.fix(LocationManager.GPS_PROVIDER, 41.3, 69.279, 0f, 0f));
        Drive.idleFor(100);
        longPress(activity, 60, 80);
        Drive.until(() -> "route_down".equals(activity.statusKey));
        assertTrue(activity.statusText.isShown());
        assertTrue(route(activity).isEmpty());
    }

    /**
     * DOWN and UP share the down time, so they form one gesture. The wait between them is 100 ms
     * longer than the long-press timeout, so the press counts as long; after UP the helper idles
     * 20 ms more.
     */
    private static void longPress(DriveActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Drive.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        long up = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        Drive.idleFor(20);
    }

    private static List<Feature> route(DriveActivity activity) {
        // Empty while a style is loading, because getStyle() is null then.
        if (activity.map.getStyle() == null) return List.of();
        GeoJsonSource source = activity.map.getStyle().getSourceAs("route");
        return source.querySourceFeatures(null);
    }
}
