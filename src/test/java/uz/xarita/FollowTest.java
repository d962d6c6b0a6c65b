/*
 * Drives DriveActivity under Robolectric with fake location fixes, touch gestures and
 * rotation-sensor events, and checks how the map camera follows the car. Fixes go through
 * Drive.send and Drive.later, which set provider, position, speed and a time step. The helpers
 * drag, pinch and twoFingers build raw MotionEvents, dispatch them straight to the map view and
 * then idle the main looper. Each test starts its own activity and sends fixes first, so there is
 * a position to follow. It then checks the speed label, the camera position, the arrow view and
 * the locate button tint.
 */
package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /**
     * Tint of the locate button once a drag has left follow mode; ON is the tint after following
     * resumes.
     */
    private static final int OFF = -1583199;
    private static final int ON = -871230449;

    /**
     * Sends one fix dtMs after the previous one, passing 0f for the remaining float argument of
     * Drive.later.
     */
    private static Location send(String provider, double lat, double lng, float speed, long dtMs) {
        return Drive.send(Drive.later(provider, lat, lng, speed, 0f, dtMs));
    }

    /** Drives north along lng 69.2790 at 15 m/s, one fix a second. */
    private static Location driveNorth(double fromLat, int fixes) {
        Location l = null;
        for (int i = 0; i < fixes; i++) {
            // Each step adds 0.000135 degrees of latitude, about 15 m, so the distance covered
            // agrees with the 15 m/s speed at one fix per second.
            l = send(LocationManager.GPS_PROVIDER, fromLat + i * 0.000135, 69.2790, 15f, 1000);
        }
        // Returns the last fix sent, or null when fixes is zero.
        return l;
    }

    @Test
    public void cameraFollowsTheCarOntoTheRoad() {
        DriveActivity a = Drive.start().get();
        Style style = a.map.getStyle();
        // Swaps the style's road_minor layer for a single north–south line at lng 69.27905, which
        // is 0.00005 degrees east of the car's track; the later longitude check looks for the
        // camera on that line.
        style.removeLayer("road_minor");
        style.addSource(new GeoJsonSource("test-road",
                "{\"type\":\"LineString\",\"coordinates\":[[69.27905,41.29],[69.27905,41.32]]}"));
        style.addLayer(new LineLayer("road_minor", "test-road"));
        // Starts the camera facing east (bearing 90), so the later check shows that the bearing
        // turned to the car's northward heading.
        a.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().bearing(90).build()));
        driveNorth(41.2900, 1);
        // The 3D button is pressed after the first fix; the check below expects a tilt of 58.
        a.button3d.performClick();
        Location last = driveNorth(41.290135, 4);
        // 15 m/s times 3.6 gives 54 km/h.
        assertEquals("54", a.speedText.getText().toString());
        Drive.idleFor(600);
        CameraPosition c = a.map.getCameraPosition();
        assertEquals(0.0, DriveActivity.wrapAngle180((float) c.bearing), 0.5);
        assertEquals(58.0, c.tilt, 0.0);
        // The camera target sits on the road line, not on the car's 69.2790.
        assertEquals(69.27905, c.target.getLongitude(), 0.00001);
        assertEquals(last.getLatitude(), c.target.getLatitude(), 0.0003);
        // The target ends north of the last fix, ahead of the car in its direction of travel, by
        // less than 0.0003 degrees.
        assertTrue(c.target.getLatitude() > last.getLatitude());
    }

    @Test
    public void badFixesAreDropped() {
        // Enables the network provider so that the activity can receive network fixes.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DriveActivity a = Drive.start().get();
        String gps = LocationManager.GPS_PROVIDER;
        // 10 m/s shows as 36 km/h; this first fix is kept and sets currentLat.
        send(gps, 41.3000, 69.2790, 10f, 1000);
        assertEquals("36", a.speedText.getText().toString());
        // A fix with its accuracy removed must be ignored.
        Location noAccuracy = Drive.later(gps, 41.30001, 69.2790, 20f, 0f, 1000);
        noAccuracy.removeAccuracy();
        Drive.send(noAccuracy);
        Location poor = Drive.later(gps, 41.30002, 69.2790, 20f, 0f, 1000);
        // An accuracy of 36 m is also ignored.
        poor.setAccuracy(36f);
        Drive.send(poor);
        // This fix jumps 0.003 degrees, about 330 m, in one second; the asserts below show that it
        // is dropped too.
        send(gps, 41.3030, 69.2790, 20f, 1000);
        // A network fix one second after the last fix is ignored like the three GPS fixes above,
        // so speed stays 36 and currentLat stays 41.3000.
        send(LocationManager.NETWORK_PROVIDER, 41.30003, 69.2790, 20f, 1000);
        assertEquals("36", a.speedText.getText().toString());
        assertEquals(41.3000, a.currentLat, 1e-9);
        // Network updates come every 2 s at most; this one is 6 s after the GPS fix.
        send(LocationManager.NETWORK_PROVIDER, 41.30004, 69.2790, 20f, 2000);
        // 20 m/s becomes 72 km/h once this network fix is accepted.
        assertEquals("72", a.speedText.getText().toString());
    }

    @Test
    public void dragLeavesFollowUntilTenSecondsOrLocate() {
        DriveActivity a = Drive.start().get();
        // Three fixes give the camera a followed position before the drag.
        Location last = driveNorth(41.3000, 3);
        drag(a.mapView);
        // A drag leaves follow mode: the arrow hides and the locate button takes the OFF tint.
        assertEquals(View.GONE, a.arrow.getVisibility());
        assertEquals(OFF, a.locateButton.getBackgroundTintList().getDefaultColor());
        // Nine seconds after the drag, the camera is still more than 0.0003 degrees from the car.
        Drive.idleFor(9000);
        double away = a.map.getCameraPosition().target.getLatitude();
        assertTrue(Math.abs(away - last.getLatitude()) > 0.0003);
        assertEquals(View.GONE, a.arrow.getVisibility());
        // By 10.1 s, follow mode has returned on its own.
        Drive.idleFor(1100);
        assertEquals(View.VISIBLE, a.arrow.getVisibility());
        assertEquals(ON, a.locateButton.getBackgroundTintList().getDefaultColor());
        // One more second lets the camera return to within 0.0003 degrees of the last fix.
        Drive.idleFor(1000);
        assertEquals(last.getLatitude(), a.map.getCameraPosition().target.getLatitude(), 0.0003);

        drag(a.mapView);
        assertEquals(View.GONE, a.arrow.getVisibility());
        // Pressing locate restores following at once, without the ten-second wait.
        a.locateButton.performClick();
        assertEquals(View.VISIBLE, a.arrow.getVisibility());
        assertEquals(ON, a.locateButton.getBackgroundTintList().getDefaultColor());
        Drive.idleFor(1000);
        assertEquals(last.getLatitude(), a.map.getCameraPosition().target.getLatitude(), 0.0003);
    }

    @Test
    public void pinchClampsZoom() {
        DriveActivity a = Drive.start().get();
        driveNorth(41.3000, 2);
        // Half-distances of 200, 220 and then 300000 spread the fingers far enough that zoom hits
        // its 18.5 ceiling.
        pinch(a.mapView, 200f, 220f, 300000f);
        // Lets the camera animation finish before zoom is read.
        Drive.idleFor(500);
        assertEquals(18.5, a.map.getCameraPosition().zoom, 0.001);
        // Closing from 1000000 to 200 drives zoom down to its 8.0 floor.
        pinch(a.mapView, 1000000f, 990000f, 200f);
        Drive.idleFor(500);
        assertEquals(8.0, a.map.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void rotationSensorCorrectsHeading() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Registers a rotation-vector sensor with the shadow SensorManager, so the activity finds
        // one to listen to.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(manager).addSensor(sensor);
        ActivityController<DriveActivity> screen = Drive.start();
        DriveActivity a = screen.get();
        // Off screen the sensor rests; back on screen it listens again.
        screen.pause().stop();
        assertFalse(shadowOf(manager).hasListener(a, sensor));
        screen.restart().resume();
        assertTrue(shadowOf(manager).hasListener(a, sensor));
        driveNorth(41.3000, 3);
        // Driving north leaves the bearing at 0 before any sensor event arrives.
        assertEquals(0f, a.smoothedBearing, 0.01f);
        // The phone lies flat and turns left 10 degrees per event: the heading follows.
        for (int deg = 0; deg <= 20; deg += 10) {
            // Quaternion for a turn about the vertical axis, with x and y zero, z = sin(θ/2) and w
            // = cos(θ/2); events are sent at 0, 10 and 20 degrees.
            double half = Math.toRadians(deg) / 2;
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        // A 20-degree left turn from north gives a raw heading of 340; smoothedBearing lags behind
        // at 348.525, between that value and the 0 from the fixes.
        assertEquals(348.525f, a.smoothedBearing, 0.1f);
        Drive.idleFor(500);
        // The camera bearing follows: 348.525 − 360 = −11.475 after wrapping into the ±180 range.
        assertEquals(-11.475f, DriveActivity.wrapAngle180((float) a.map.getCameraPosition().bearing), 0.5f);
    }

    /**
     * One finger goes down at (160,150) and makes four moves, each 40 px lower and 20 ms apart. It
     * lifts at (160,310) after 100 ms, and the looper is then idled so the map handles the
     * gesture.
     */
    private static void drag(View map) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160f, 150f, 0));
        for (int i = 1; i <= 4; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 160f, 150f + i * 40, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160f, 310f, 0));
        Drive.idle();
    }

    /** Two fingers on a horizontal line, half their distance apart going through the values. */
    private static void pinch(View map, float... half) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone at the left point of the first half-distance.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160f - half[0], 200f, 0));
        // Puts pointer index 1 into the action bits, so the pointer-down and pointer-up actions
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        twoFingers(map, t, t, MotionEvent.ACTION_POINTER_DOWN | second, half[0]);
        for (int i = 1; i < half.length; i++) twoFingers(map, t, t + i * 20, MotionEvent.ACTION_MOVE, half[i]);
        float last = half[half.length - 1];
        twoFingers(map, t, t + 100, MotionEvent.ACTION_POINTER_UP | second, last);
        // The last finger lifts at the left point of the final spread.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 160f - last, 200f, 0));
        Drive.idle();
    }

    private static void twoFingers(View map, long down, long time, int action, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half to the left of x 160 and pointer 1 half to the right, both at y
            // 200, so they are 2 × half apart.
            coords[i].x = i == 0 ? 160f - half : 160f + half;
            coords[i].y = 200f;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // Builds a two-pointer touchscreen event that shares the gesture's down time.
        map.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 2, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
