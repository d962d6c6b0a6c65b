/*
 * Two jobs by mode. Mode 15 runs on the UI thread and puts fresh data on the screen: parsed points
 * (a) replace cameraPoints and the "cams" source, chargers GeoJSON (b) goes into the "chargers"
 * source; a style not loaded yet takes both from setupStyle later. Mode 16 runs on a background
 * thread and sends a camera report for location a with kind b, then shows the server's answer.
 */
package androidx.fragment.app;

import android.location.Location;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.maplibre.android.style.sources.GeoJsonSource;

import app.drive.UiUpdateRunnable;
import uz.xarita.DriveActivity;

public final class e_2 implements Runnable {
    public final DriveActivity activity; public final Object a; public final String b; public final int mode;

    public e_2(DriveActivity activity, Object a, String b, int mode) { this.activity = activity; this.a = a; this.b = b; this.mode = mode; }

    @Override
    public void run() {
        switch (mode) {
            case 15: {
                if (a != null) {
                    activity.cameraPoints.clear();
                    activity.cameraPoints.addAll((ArrayList) a);
                }
                if (!activity.styleLoaded || activity.map == null || activity.map.getStyle() == null) return;
                GeoJsonSource cams = activity.map.getStyle().getSourceAs("cams");
                if (a != null && cams != null) cams.setGeoJson(activity.buildCamerasGeoJson());
                GeoJsonSource chargers = activity.map.getStyle().getSourceAs("chargers");
                if (b != null && chargers != null) chargers.setGeoJson(b);
                break;
            }
            default: {
                // Any failure to reach the server counts as status 0, the check-internet answer.
                int status = 0;
                HttpURLConnection connection = null;
                try {
                    Location location = (Location) a;
                    byte[] body = new JSONObject().put("lat", location.getLatitude())
                            .put("lng", location.getLongitude()).put("kind", b)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    connection = (HttpURLConnection) new URL("https://data.example/report").openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                    status = connection.getResponseCode();
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
                activity.runOnUiThread(new UiUpdateRunnable(activity, status, 0));
            }
        }
    }
}
