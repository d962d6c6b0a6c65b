/*
 * Two jobs by mode. Mode 15 runs on the UI thread and puts fresh data on the screen: parsed points
 * (data) replace cameraPoints and the "cams" source, chargers GeoJSON (text) goes into the
 * "chargers" source; a style not loaded yet takes both from setupStyle later. Mode 16 runs on a
 * background thread and sends a camera report for location data with kind text, then shows the
 * server's answer.
 */
package app.drive;

import android.location.Location;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.maplibre.android.style.sources.GeoJsonSource;

import uz.xarita.DriveActivity;

public final class DataTask implements Runnable {
    public final DriveActivity activity; public final Object data; public final String text; public final int mode;

    public DataTask(DriveActivity activity, Object data, String text, int mode) { this.activity = activity; this.data = data; this.text = text; this.mode = mode; }

    @Override
    public void run() {
        switch (mode) {
            case 15: {
                if (data != null) {
                    activity.cameraPoints.clear();
                    activity.cameraPoints.addAll((ArrayList) data);
                }
                if (!activity.styleLoaded || activity.map == null || activity.map.getStyle() == null) return;
                GeoJsonSource cams = activity.map.getStyle().getSourceAs("cams");
                if (data != null && cams != null) cams.setGeoJson(activity.buildCamerasGeoJson());
                GeoJsonSource chargers = activity.map.getStyle().getSourceAs("chargers");
                if (text != null && chargers != null) chargers.setGeoJson(text);
                break;
            }
            default: {
                // Any failure to reach the server counts as status 0, the check-internet answer.
                int status = 0;
                HttpURLConnection connection = null;
                try {
                    Location location = (Location) data;
                    byte[] body = new JSONObject().put("lat", location.getLatitude())
                            .put("lng", location.getLongitude()).put("kind", text)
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
