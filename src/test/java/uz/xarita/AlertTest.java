/*
 * Robolectric tests of DriveActivity's camera-point warnings. Each test launches the activity
 * through Drive.start, moves the car with drive() fixes that pass through the LocationManager, and
 * reads the result from the hot card, the upcoming line or the "hot" map source. The tests cover
 * passed points, points off the course, city and highway radii and kind toggles. The last test
 * calls parsePoints directly.
 */
package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drive.RoadCameraInfo;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Set by each test from Drive.start; card() reads it.
     */
    private DriveActivity a;

    /** A GPS fix at 15 m/s, dtMs after the last one; 8 s or more skips the jump check. */
    private static Location drive(double lat, double lng, float bearing, long dtMs) {
        // Drive.later first runs dtMs of 16 ms frames, so timers and reposted work advance with
        // the fix time. send then delivers the fix and runs one more frame.
        return Drive.send(Drive.later(LocationManager.GPS_PROVIDER, lat, lng, 15f, bearing, dtMs));
    }

    private String card() {
        // An empty string means no warning is up, so tests can assert "" instead of checking
        // visibility separately.
        return a.hotCard.isShown() ? a.nameText.getText().toString() : "";
    }

    @Test
    public void drivingNorthWarnsOfTheStreetPoints() throws Exception {
        String bundled;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("points.json")) {
            bundled = new String(in.readAllBytes(), "UTF-8");
        }
        // One more radar on the street, 222 m past the first, as a downloaded points.json.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "points.json").toPath(),
                bundled.replace("{\"points\":[", "{\"points\":[{\"lat\": 41.302, \"lng\": 69.279, \"limit\": 50,"
                        + " \"side\": \"ort\", \"kinds\": [\"radar\"]},"));
        // Started after the file is written, so the extra point is already in the files folder
        // when the activity launches.
        a = Drive.start().get();
        // Used only as anchors for distanceTo; they are never sent to the LocationManager.
        Location radar = Drive.fix("", 41.3000, 69.2790, 0f, 0f);
        Location next = Drive.fix("", 41.3020, 69.2790, 0f, 0f);
        drive(41.2984, 69.2790, 0f, 1000);
        // This fix is 0.000135 degrees north of the last one, about 15 m in 1 s, which matches the
        // 15 m/s speed that drive() sets.
        Location car = drive(41.298535, 69.2790, 0f, 1000);
        assertTrue(a.hotCard.isShown());
        // The expected text comes from the same formatDistance, so the test does not depend on its
        // rounding.
        assertEquals(DriveActivity.formatDistance(car.distanceTo(radar)), a.distanceText.getText().toString());
        assertEquals("\u0420\u0430\u0434\u0430\u0440", a.nameText.getText().toString());
        // The expected label depends on DriveActivity.isUzbek, because the activity's language
        // picks the strings.
        String rear = DriveActivity.isUzbek ? "\u0420\u0430\u0434\u0430\u0440, \u043e\u0440\u0442\u0434\u0430\u043d"
                : "\u0420\u0430\u0434\u0430\u0440, \u0441\u0437\u0430\u0434\u0438";
        // The upcoming line is the distance, three spaces, the label, two spaces, then the limit
        // of 50 from the added point.
        assertEquals(DriveActivity.formatDistance(car.distanceTo(next)) + "   " + rear + "  50",
                a.upcomingText.getText().toString());
        assertTrue(a.upcomingText.isShown());
        GeoJsonSource hot = a.map.getStyle().getSourceAs("hot");
        List<Feature> spots = hot.querySourceFeatures(null);
        assertEquals(1, spots.size());
        Point spot = (Point) spots.get(0).geometry();
        assertEquals(69.2790, spot.longitude(), 1e-9);
        // Only the first point is in the "hot" source, not the one 222 m further on.
        assertEquals(41.3000, spot.latitude(), 1e-9);
    }

    @Test
    public void passedPointIsSkippedUntil180mAway() {
        a = Drive.start().get();
        String radar = "\u0420\u0430\u0434\u0430\u0440";
        String red = DriveActivity.isUzbek ? "\u049a\u0438\u0437\u0438\u043b \u0447\u0438\u0440\u043e\u049b"
                : "\u041a\u0440\u0430\u0441\u043d\u044b\u0439 \u0441\u0432\u0435\u0442";
        drive(41.2995, 69.2790, 0f, 1000);
        assertEquals(radar, card());
        // 0.00018 degrees is about 20 m north; the card is already cleared here.
        drive(41.29968, 69.2790, 0f, 1000);
        assertEquals("", card());
        // The 60 s gap is at least 8 s, so this long jump skips the jump check.
        drive(41.3085, 69.2790, 0f, 60000);
        assertEquals(red, card());
        drive(41.3095, 69.2790, 0f, 8000);
        assertEquals("", card());
        // Turning back toward the passed red light: hidden while closer than 180 m.
        drive(41.3110, 69.2790, 180f, 8000);
        // Three 15 m steps due south, 1 s apart, bring smoothedBearing to 180.
        for (int i = 1; i < 4; i++) drive(41.3110 - i * 0.000135, 69.2790, 180f, 1000);
        assertEquals(180f, a.smoothedBearing, 0.01f);
        assertEquals("", card());
        drive(41.3118, 69.2790, 180f, 10000);
        assertEquals(red, card());
    }

    @Test
    public void pointsOffTheCourseOrTooFarAsideAreNotShown() {
        a = Drive.start().get();
        // At this latitude 0.0001 degrees of longitude is about 8.4 m. The fix at 69.27840 shows
        // nothing, while the one at 69.27850 shows the radar.
        drive(41.2975, 69.27840, 0f, 1000);
        assertEquals("", card());
        drive(41.2975, 69.27850, 0f, 8000);
        assertEquals("\u0420\u0430\u0434\u0430\u0440", card());
        // Each step is 0.00018 degrees east, about 13.6 m, heading 90.
        for (int i = 1; i <= 4; i++) drive(41.2975, 69.27850 + i * 0.00018, 90f, 1000);
        assertEquals(90f, a.smoothedBearing, 0.01f);
        assertEquals("", card());
    }

    @Test
    public void cityAndHighwayRadiiDiffer() {
        a = Drive.start().get();
        drive(41.29685, 69.2790, 0f, 1000);
        assertEquals("\u0420\u0430\u0434\u0430\u0440", card());
        drive(41.2937, 69.2790, 0f, 8000);
        assertEquals("", card());
        // The click alone re-evaluates the last fix, so the card comes up without a new position.
        a.findViewById(R.id.road_highway).performClick();
        assertTrue(a.highwayMode);
        assertEquals("\u0420\u0430\u0434\u0430\u0440", card());
        drive(41.2975, 69.27840, 0f, 8000);
        assertEquals("\u0420\u0430\u0434\u0430\u0440", card());
        drive(41.3168, 69.2790, 0f, 8000);
        assertEquals("", card());
        a.findViewById(R.id.road_city).performClick();
        drive(41.3073, 69.2790, 0f, 8000);
        assertEquals("", card());
    }

    @Test
    public void kindSwitchedOffHidesPointsWithAllKnownKindsOff() {
        a = Drive.start().get();
        String front = DriveActivity.isUzbek ? "\u0420\u0430\u0434\u0430\u0440, \u043e\u043b\u0434\u0438\u043d\u0434\u0430\u043d"
                : "\u0420\u0430\u0434\u0430\u0440, \u0441\u043f\u0435\u0440\u0435\u0434\u0438";
        drive(41.2975, 69.2205, 0f, 1000);
        assertEquals(front, card());
        // The point is still shown because it has another kind that is still on.
        a.findViewById(R.id.kind_radar).performClick();
        assertEquals(front, card());
        a.findViewById(R.id.kind_polosa).performClick();
        assertEquals("", card());
        drive(41.3382, 69.2100, 0f, 60000);
        assertEquals(DriveActivity.isUzbek ? "\u041f\u0438\u0451\u0434\u0430" : "\u041f\u0435\u0448\u0435\u0445\u043e\u0434",
                card());
    }

    @Test
    public void parsePointsKeepsKindsAndDropsMobileWithoutZone() throws Exception {
        // Five entries go in. The mobile one without zona is dropped, so the zona entry becomes
        // index 0.
        ArrayList list = DriveActivity.parsePoints("{\"points\":["
                + "{\"lat\":41.1,\"lng\":69.1,\"kinds\":[\"radar\"],\"mobile\":true},"
                + "{\"lat\":41.2,\"lng\":69.2,\"kinds\":[\"polosa\",\"radar\"],\"mobile\":true,\"zona\":true,"
                + "\"limit\":50,\"side\":\"ort\"},"
                + "{\"lat\":41.3,\"lng\":69.3,\"kind\":\"qarshi\"},"
                + "{\"lat\":41.4,\"lng\":69.4,\"kinds\":[\"toxta\"]},"
                + "{\"lat\":41.5,\"lng\":69.5}]}");
        assertEquals(4, list.size());
        RoadCameraInfo zone = (RoadCameraInfo) list.get(0);
        assertEquals(41.2, zone.location.getLatitude(), 0);
        assertTrue(zone.isRadar);
        assertEquals("polosa", zone.cameraKind);
        assertEquals(List.of("polosa", "radar"), zone.kinds);
        assertEquals(50, zone.speedLimit);
        assertEquals("ort", zone.radarSide);
        RoadCameraInfo kind = (RoadCameraInfo) list.get(1);
        assertEquals("qarshi", kind.cameraKind);
        assertEquals(List.of("qarshi"), kind.kinds);
        assertFalse(kind.isRadar);
        // An entry with only the toxta kind is parsed with stationary set to true.
        assertTrue(((RoadCameraInfo) list.get(2)).stationary);
        RoadCameraInfo plain = (RoadCameraInfo) list.get(3);
        // The entry with no kind or kinds gets "radar" as its kind and a speed limit of 0.
        assertEquals("radar", plain.cameraKind);
        assertEquals(List.of("radar"), plain.kinds);
        assertEquals(0, plain.speedLimit);
        // An object without a points array throws JSONException instead of returning an empty
        // list.
        assertThrows(JSONException.class, () -> DriveActivity.parsePoints("{}"));
    }
}
