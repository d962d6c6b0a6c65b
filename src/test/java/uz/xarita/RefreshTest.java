/*
 * Checks that resuming DriveActivity reloads camera points and chargers from the server and puts
 * them into the map's "cams" and "chargers" sources. Each test starts with a refreshed activity
 * and edits the served files, setting their modification times forward. It then pauses, moves the
 * clock ten minutes on and resumes. A file whose time is left unchanged keeps its old data on the
 * map.
 */
package uz.xarita;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void resumeBringsServerPointsAndChargersOntoTheMap() throws Exception {
        server = Drive.server(0);
        Path folder = server.folder;
        ActivityController<DriveActivity> controller = startRefreshed();
        DriveActivity activity = controller.get();
        // The served points file starts with 11 points.
        assertEquals(11, features(activity, "cams").size());
        // Adds a point and a charger, both dated 10 s later than before.
        addPoint(folder, 10);
        addCharger(folder, "New", 10);
        resumeLater(controller);
        // Polls until both the new charger and the 12th point reach the map.
        Drive.until(() -> hasCharger(activity, "New") && features(activity, "cams").size() == 12);
        assertEquals(12, activity.cameraPoints.size());
    }

    @Test
    public void laterResumeKeepsPointsOn304AndRefusesPointsWithoutArray() throws Exception {
        server = Drive.server(0);
        Path folder = server.folder;
        Path points = folder.resolve("points.json");
        ActivityController<DriveActivity> controller = startRefreshed();
        DriveActivity activity = controller.get();

        // Kept so that the later rewrite can be dated 20 s past the original time.
        FileTime then = Files.getLastModifiedTime(points);
        // Adds a point but keeps the old time, so the server answers 304 and the 11 points stay.
        addPoint(folder, 0);
        addCharger(folder, "Second", 10);
        resumeLater(controller);
        Drive.until(() -> hasCharger(activity, "Second"));
        assertEquals(11, activity.cameraPoints.size());
        assertEquals(11, features(activity, "cams").size());

        // A valid JSON object without a points array; with a newer time it is fetched and must be
        // refused.
        Files.writeString(points, "{\"type\":\"none\",\"list\":[1,2,3]}");
        Files.setLastModifiedTime(points, FileTime.fromMillis(then.toMillis() + 20_000));
        // The new charger signals that this refresh has finished.
        addCharger(folder, "Third", 20);
        resumeLater(controller);
        Drive.until(() -> hasCharger(activity, "Third"));
        assertEquals(11, activity.cameraPoints.size());
        assertEquals(11, features(activity, "cams").size());
        // The saved copy on disk still holds the last good points.
        assertTrue(Files.readString(new File(activity.getFilesDir(), "points.json").toPath()).contains("\"points\""));
    }

    private static ActivityController<DriveActivity> startRefreshed() throws Exception {
        ActivityController<DriveActivity> controller = Drive.start();
        DriveActivity activity = controller.get();
        // Waits for local tiles, the loaded style and the saved chargers_lm value, so that the
        // first refresh is over.
        Drive.until(() -> activity.localTiles && activity.styleLoaded
                && activity.getSharedPreferences("xarita", 0).contains("chargers_lm"));
        return controller;
    }

    private static void resumeLater(ActivityController<DriveActivity> controller) {
        controller.pause();
        // Moves the clock on between pause and resume; the tests rely on this for a resume to
        // refresh again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        controller.resume();
        Drive.idle();
    }

    private static void addPoint(Path folder, int laterSeconds) throws Exception {
        edit(folder.resolve("points.json"), "{\"points\":[",
                "{\"points\":[{\"lat\":41.45,\"lng\":69.35,\"kinds\":[\"radar\"]},", laterSeconds);
    }

    private static void addCharger(Path folder, String name, int laterSeconds) throws Exception {
        edit(folder.resolve("chargers.geojson"), "\"features\": [", "\"features\": [{\"type\":\"Feature\",\"geometry\":"
                + "{\"type\":\"Point\",\"coordinates\":[69.4,41.4]},\"properties\":{\"company\":\"tok\",\"name\":\"" + name + "\"}},",
                laterSeconds);
    }

    private static void edit(Path file, String from, String to, int laterSeconds) throws Exception {
        long then = Files.getLastModifiedTime(file).toMillis();
        // Rewrites the text by plain replacement, so from must appear in the file.
        Files.writeString(file, Files.readString(file).replace(from, to));
        // Sets the time laterSeconds after the old one; a value of 0 keeps it unchanged.
        Files.setLastModifiedTime(file, FileTime.fromMillis(then + laterSeconds * 1000L));
    }

    private static boolean hasCharger(DriveActivity activity, String name) {
        // Matches the quoted name anywhere in the text form of the source's features.
        return features(activity, "chargers").toString().contains("\"" + name + "\"");
    }

    private static List<Feature> features(DriveActivity activity, String id) {
        // Returns an empty list while the map or style is not ready, so until() can poll before
        // the map exists.
        if (activity.map == null || activity.map.getStyle() == null) return List.of();
        GeoJsonSource source = activity.map.getStyle().getSourceAs(id);
        return source.querySourceFeatures(null);
    }
}
