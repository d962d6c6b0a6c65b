package uz.xarita;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.drive.MapPackManager;
import stubs.server.StubServer;

/** Starts DriveActivity the way Android does, and the loopback server with the app's data. */
public final class Drive {
    /** Time of the last later() fix; each launch() starts it at now. */
    private static long fixTime;

    /** Permission granted, then create, start, resume and visible, with the map ready. */
    public static ActivityController<DriveActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return launch();
    }

    /** Frames wait for the clock (the follow-camera loop reposts itself each frame); 100 ms of them run. */
    public static ActivityController<DriveActivity> launch() {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MapPackManager.archive = null;
        MapPackManager.updateStarted = false;
        fixTime = System.currentTimeMillis();
        ActivityController<DriveActivity> controller = Robolectric.buildActivity(DriveActivity.class).setup();
        idleFor(100);
        return controller;
    }

    /** One frame, which also lets the messages held behind a layout pass run. */
    public static void idle() { idleFor(16); }

    /** Time passing frame by frame, a frame each 16 ms. */
    public static void idleFor(long ms) {
        for (; ms > 0; ms -= 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms)));
    }

    /** Runs the main looper until the condition holds, for background threads, at most 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A fix from provider at (lat, lng), moving at speedMps toward bearing, 5 m accuracy. */
    public static Location fix(String provider, double lat, double lng, float speedMps, float bearing) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setSpeed(speedMps);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** After dtMs of frames, a fix as fix() whose time is dtMs after the last later() fix. */
    public static Location later(String provider, double lat, double lng, float speedMps, float bearing, long dtMs) {
        idleFor(dtMs);
        Location l = fix(provider, lat, lng, speedMps, bearing);
        l.setTime(fixTime += dtMs);
        return l;
    }

    /** Hands the fix to the LocationManager, which delivers it to the app, and runs a frame. */
    public static Location send(Location location) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
        return location;
    }

    /** The app's data in a fresh folder, with the test pack and its manifest. */
    public static StubServer server(long reportIntervalMs) throws Exception {
        Path folder = Files.createTempDirectory("server");
        for (String name : new String[] {"points.json", "chargers.geojson"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
                Files.copy(in, folder.resolve(name));
            }
        }
        try (InputStream in = Drive.class.getResourceAsStream("/server/uzbekistan.pmtiles")) {
            Files.copy(in, folder.resolve("uzbekistan.pmtiles"), StandardCopyOption.REPLACE_EXISTING);
        }
        publishPack(folder, "20270101");
        return new StubServer(folder, reportIntervalMs).start();
    }

    /** Writes maps/map.json for the pack file in folder. */
    public static void publishPack(Path folder, String version) throws Exception {
        byte[] pack = Files.readAllBytes(folder.resolve("uzbekistan.pmtiles"));
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pack)) sha.append(String.format("%02x", b));
        Files.createDirectories(folder.resolve("maps"));
        Files.writeString(folder.resolve("maps/map.json"), "{\"version\":\"" + version
                + "\",\"url\":\"https://mappacks.example/uzbekistan.pmtiles\",\"bytes\":" + pack.length
                + ",\"sha256\":\"" + sha + "\"}");
    }

    /** What the screen shows: the texts of the shown views, and which panels are up. */
    public static String screen(DriveActivity a) {
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out.append("dialog:\n"));
        out.append("map: ").append(a.mapView != null && a.mapView.isShown() && a.map != null ? "up" : "down")
                .append(a.localTiles ? " (local tiles)" : " (remote tiles)")
                .append("\ncard: ").append(a.hotCard.isShown() ? "up" : "down")
                .append("\nmenu: ").append(a.menuPanel.isShown() ? "up" : "down")
                .append("\npack panel: ").append(a.packView.isShown() ? "up" : "down").append('\n');
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
