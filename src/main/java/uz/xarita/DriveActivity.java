/*
 * Runs the driving screen of a road-camera alert app. It shows a MapLibre map that follows the
 * car, a heading arrow, a card for the nearest camera ahead, voice clips and approach beeps, and a
 * settings menu whose choices persist in the "xarita" preferences. Location fixes enter through
 * onLocationChanged, which filters them, smooths a heading that onSensorChanged nudges with
 * rotation-vector readings, picks the camera ahead within kind-specific ranges, and drives the
 * card, the voice queue and handleAlert. Fields such as smoothedBearing, bearingOffset,
 * announcedKeys and the hot-spot coordinates carry state between these callbacks and the frame
 * path started by scheduleFrame. onCreate must bind views before refreshTexts runs, initMap
 * replays the lifecycle already reached onto a MapView created later, and downloadIfChanged
 * replaces cached data files only after checking them.
 */
package uz.xarita;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;

import compat.BackCompat;
import app.drive.AlertHit;
import app.drive.ApproachAlert;
import app.drive.AudioFocusCompat;
import app.drive.BackInvokedCallback;
import app.drive.DialogChoiceListener;
import app.drive.DriveActivityClickListener;
import app.drive.DriveClickListener;
import app.drive.DriveFrameCallback;
import app.drive.DriveTask;
import app.drive.KindToggleListener;
import app.drive.MapPackManager;
import app.drive.MapReadyCallback;
import app.drive.MapUpdateTask;
import app.drive.NoOpClickListener;
import app.drive.RoadCameraInfo;
import app.drive.StyleLoadedListener;
import app.drive.TickRunnable;
import app.drive.VoicePlayer;
import app.drive.WeightComparator;

public class DriveActivity extends Activity implements LocationListener, SensorEventListener {
    /**
     * Static so that static helpers such as statusMessage can localize. onCreate sets it from the
     * saved "lang" preference, or from the device locale when no preference exists, and
     * setLanguage changes it later.
     */
    public static boolean isUzbek;
    /**
     * Index order is shared with kindButtonIds, kindLabelIds and kindEnabled, and each key also
     * forms the preference name "kind_" + key. The alert filter in onLocationChanged ignores any
     * kind string that is not in this list.
     */
    public static final String[] kindKeys = {"radar", "kamar", "qizil", "polosa", "toxta", "qarshi"};
    public static final String[] roadClassLayers = {
            "road_motorway", "road_trunk_primary", "road_secondary_tertiary",
            "road_minor", "road_link", "road_motorway_link", "road_service_track"};

    public boolean routeActive;
    public double routeLat;
    public double routeLng;
    public float routeBearing = Float.NaN;
    public long routeRequestTime;
    public long routeUpdateTime;
    public boolean routeFailed;
    public long lastRouteCheck;
    public long startTime;
    public long lastReportTime;
    public boolean scaling;
    public long lastMoveTime;
    public long lastSnapQuery;
    public float heading = Float.NaN;
    public boolean snapped;
    public double snappedLat;
    public double snappedLng;
    public long lastSnapTime;

    public TextView speedText;
    public TextView distanceText;
    public TextView nameText;
    public TextView upcomingText;
    public TextView statusText;
    public TextView statusLabel;
    public TextView roadText;
    public View hotCard;
    public View menuPanel;
    public View aboutPanel;
    public View settingsPanel;
    /**
     * Elapsed-realtime stamp of the last background refresh started in onResume. A value of 0
     * means none has run yet, so the first resume starts one.
     */
    public long lastCacheCheck;
    public ArrowView arrow;
    public MapView mapView;
    public MapLibreMap map;
    public boolean styleLoaded;
    public long lastCameraUpdate;
    /**
     * Set while a Choreographer callback is pending, so scheduleFrame posts at most one at a time.
     * onPause and onDestroy clear it, which lets the next call post again.
     */
    public boolean frameScheduled;
    public long frameStart;

    public double currentLat;
    public double currentLng;
    public long lastFixElapsed;
    public float speedMps;
    public double cameraLat;
    public double cameraLng;
    public float cameraBearing = Float.NaN;
    /**
     * Zoom target that clampZoom keeps within 8 to 18.5; clampZoom also raises zoomChanged when it
     * writes this field.
     */
    public float zoomLevel = 15.2F;
    public boolean zoomChanged;
    /**
     * False until the first accepted fix or a resumeFollow with a location, so cameraLat and
     * cameraLng are seeded from a fix only once.
     */
    public boolean hasPosition;
    /**
     * Low-pass filtered heading correction taken from the rotation sensor on each event.
     * onSensorChanged adds it to smoothedBearing and bearingDrift, and a run of mismatched turns
     * sets it back to zero.
     */
    public float bearingOffset;
    public final DriveFrameCallback frameCallback = new DriveFrameCallback(0, this);
    public final DriveTask resumeFollowTask = new DriveTask(this, 5);
    /**
     * Uptime millis of the last sensor step of at least 0.8 degrees. onLocationChanged measures
     * the time since this stamp to slow GPS blending right after a turn.
     */
    public long lastTurnTime;
    /**
     * Number of consecutive fixes whose bearing is 60 degrees or more away from smoothedBearing.
     * The fourth such fix in a row replaces the heading outright.
     */
    public int bearingStreak;
    /**
     * Anchor fix used to compute a bearing from position change when the receiver gives no usable
     * bearing. It moves forward after each 15 m of travel, and it is reset when the car is slow or
     * the anchor is stale.
     */
    public Location bearingLocation;
    /**
     * Sensor rotation added to smoothedBearing since referenceBearing was last set. It is compared
     * with the GPS turn to count turns where the two agree and turns where they disagree.
     */
    public float bearingDrift;
    /**
     * GPS bearing from which the next turn is measured. It follows the bearing while the change
     * stays under 8 degrees, and it is reset after any turn of 35 degrees or more.
     */
    public float referenceBearing = Float.NaN;
    public int matchingTurns;
    public int mismatchedTurns;
    public boolean turnLocked;
    /**
     * Coordinates of the camera shown on the card. The pair 0,0 stands for no target and makes
     * updateHotSpot publish an empty collection.
     */
    public double hotLat;
    public double hotLng;
    public SensorManager sensorManager;
    public VoicePlayer voicePlayer;
    public ApproachAlert approachAlert;
    public AlertHit currentHit;
    public boolean alertDriving;
    /**
     * RoadCameraInfo entries parsed from points.json; onLocationChanged scans them on each fix and
     * buildCamerasGeoJson reads them when the style loads.
     */
    public final ArrayList cameraPoints = new ArrayList<>();
    public LocationManager locationManager;
    /**
     * True while this activity is registered with the location manager, so repeated
     * startLocationUpdates calls do not register it twice. stopLocationUpdates clears the flag.
     */
    public boolean locationRequested;
    public Location lastLocation;
    public Location previousLocation;
    /**
     * Fix time of the last accepted GPS fix; any network fix that arrives within 5 s of this time
     * is dropped.
     */
    public long lastGpsTime;
    /**
     * Heading in degrees from 0 to 360, NaN until the first usable bearing arrives. GPS bearings
     * are blended into it and sensor steps nudge it.
     */
    public float smoothedBearing = Float.NaN;
    public float sensorBearing = Float.NaN;
    /**
     * Previous sensor heading measured on the same axis. It is NaN after an axis change or a
     * near-vertical reading, so the next event produces no step.
     */
    public float lastSensorBearing = Float.NaN;
    /**
     * Index 0 to 5 of the device axis used for the sensor heading, or -1 before the first choice.
     */
    public int lastAxis = -1;
    public float speedKmh;
    /**
     * Key and smallest distance seen for the camera on the card during the approach, used to stop
     * the shown distance from rising. Both are reset when the target is passed or when no target
     * remains.
     */
    public String lastAlertKey = "";
    public float lastAlertDistance = Float.MAX_VALUE;
    /**
     * Key of the camera most recently passed. That camera is skipped while it is within 180 m, and
     * the key is cleared once its entry leaves announcedKeys beyond 1300 m.
     */
    public String lastNotifiedKey = "";
    /**
     * Row-major 3x3 rotation matrix filled from the rotation vector. Entries index and index + 3
     * hold the east and north parts of device axis index.
     */
    public final float[] rotationMatrix = new float[9];
    /**
     * Keys of cameras that have already had a voice clip. An entry is removed once the car is more
     * than 1300 m from that camera, which allows a fresh announcement on a later pass.
     */
    public final ArrayList announcedKeys = new ArrayList<>();
    public boolean highwayMode;
    /**
     * Declared volatile so writes are visible to other threads. While it is false, updateHotSpot
     * does nothing.
     */
    public volatile boolean followMode = true;
    public TextView cityButton;
    public TextView petrolButton;
    public TextView hybridButton;
    public boolean electricMode = false;
    public TextView highwayButton;
    public ImageView locateButton;
    public ImageView soundButton;
    public TextView flatButton;
    public TextView button3d;
    public boolean is3d;
    public boolean isMuted;
    /**
     * Key of the status line currently on screen, kept so refreshTexts can reword that line after
     * a language change.
     */
    public String statusKey = "gps_wait";
    /**
     * Map pack download state. The value "fail" makes updatePackStatus show the failure texts; any
     * other value shows packPercent.
     */
    public String packStatus = "";
    public int packPercent;
    /**
     * Toggle views and their state labels, both listed in kindKeys order.
     */
    public final int[] kindButtonIds = {R.id.kind_radar, R.id.kind_kamar, R.id.kind_qizil,
            R.id.kind_polosa, R.id.kind_toxta, R.id.kind_qarshi};
    public final int[] kindLabelIds = {R.id.kind_radar_state, R.id.kind_kamar_state, R.id.kind_qizil_state,
            R.id.kind_polosa_state, R.id.kind_toxta_state, R.id.kind_qarshi_state};
    public boolean isNightStyle;
    /**
     * One of "day", "night" or "auto". In auto mode, night is computed from the sun's position at
     * sunLat, sunLng.
     */
    public String themeMode = "day";
    /**
     * Place used for the auto theme's sun position. These defaults apply until the first fix, and
     * later values persist as long bits in the preferences.
     */
    public double sunLat = 41.31;
    public double sunLng = 69.24;
    public final TickRunnable clockTick = new TickRunnable(4, this);
    /**
     * True when the style should read tiles from the installed local archive; when it is set,
     * readAssetText swaps the tile URL template.
     */
    public boolean localTiles;
    /**
     * Per-kind alert switches in kindKeys order. Each is loaded with a default of true and
     * persisted as "kind_" + key.
     */
    public final boolean[] kindEnabled = new boolean[6];
    /**
     * The bundle onCreate received, kept so initMap can pass it to MapView.onCreate.
     */
    public Bundle savedState;
    public View packView;
    public TextView packLabel;
    public ProgressBar packProgress;
    /**
     * Guards initMap so that the MapView is created only once.
     */
    public boolean mapCreated;
    /**
     * Lifecycle stage: 1 started, 2 resumed, 3 paused, 4 stopped. initMap reads it to replay
     * lifecycle calls onto a MapView created late, and onStart reads it to re-register the sensor.
     */
    public int lifecycleState;
    /**
     * Set in onDestroy and cleared by startMapPackDownload; volatile so that other threads see the
     * write.
     */
    public volatile boolean isDestroyed;
    public BackInvokedCallback backCallback;

    /**
     * Reads the stream to its end in 8 KB chunks and decodes all the bytes as UTF-8 only once, at
     * the end, so a multi-byte character split across chunks stays intact. The caller owns the
     * stream and closes it.
     */
    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int length = stream.read(buffer);
            if (length <= 0) {
                return output.toString(StandardCharsets.UTF_8.name());
            }
            output.write(buffer, 0, length);
        }
    }

    /**
     * Maps a status key to its text, choosing one of two language variants by isUzbek. Any key not
     * listed here, "gps_wait" included, falls through to the last text.
     */
    public static String statusMessage(String key) {
        if ("no_loc".equals(key)) {
            return isUzbek
                    ? "\u0416\u043e\u0439\u043b\u0430\u0448\u0443\u0432\u0433\u0430 \u0440\u0443\u0445\u0441\u0430\u0442 \u0439\u045e\u049b"
                    : "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043c\u0435\u0441\u0442\u0443";
        }
        if ("routing".equals(key)) {
            return isUzbek
                    ? "\u0419\u045e\u043b \u04b3\u0438\u0441\u043e\u0431\u043b\u0430\u043d\u043c\u043e\u049b\u0434\u0430"
                    : "\u0421\u0447\u0438\u0442\u0430\u044e \u043c\u0430\u0440\u0448\u0440\u0443\u0442";
        }
        if ("route_down".equals(key)) {
            return isUzbek
                    ? "\u0419\u045e\u043b \u0441\u0435\u0440\u0432\u0435\u0440\u0438 \u0442\u0430\u0439\u0451\u0440 \u044d\u043c\u0430\u0441"
                    : "\u0421\u0435\u0440\u0432\u0435\u0440 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
        }
        if ("gps_off".equals(key)) {
            return isUzbek ? "GPS \u045e\u0447\u0438\u049b" : "GPS \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d";
        }
        if ("points".equals(key)) {
            return isUzbek
                    ? "\u041d\u0443\u049b\u0442\u0430\u043b\u0430\u0440 \u043e\u0447\u0438\u043b\u043c\u0430\u0434\u0438"
                    : "\u0422\u043e\u0447\u043a\u0438 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0438\u0441\u044c";
        }
        return isUzbek
                ? "GPS \u043a\u0443\u0442\u0438\u043b\u043c\u043e\u049b\u0434\u0430"
                : "\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 GPS";
    }

    // Точка на расстоянии distanceM метров от (lat, lng) по азимуту bearingDeg
    public static double[] destinationPoint(double lat, double lng, float bearingDeg, float distanceM) {
        // Steps along a great circle on a sphere of radius 6,378,137 m, where the angular distance
        // is the metres divided by that radius. From 0,0 with bearing 90 and 1000 m, the angular
        // distance is about 0.000157 rad and the result is roughly 0, 0.00898 degrees. Longitude
        // is not wrapped afterwards.
        double angle = Math.toRadians(bearingDeg);
        double rLat = Math.toRadians(lat);
        double rLng = Math.toRadians(lng);
        double angularDistance = distanceM / 6.378137E06;
        double outLat = Math.asin(Math.cos(angle) * (Math.sin(angularDistance) * Math.cos(rLat))
                + Math.cos(angularDistance) * Math.sin(rLat));
        double outLng = Math.atan2(Math.cos(rLat) * (Math.sin(angularDistance) * Math.sin(angle)),
                Math.cos(angularDistance) - Math.sin(outLat) * Math.sin(rLat)) + rLng;
        return new double[]{Math.toDegrees(outLat), Math.toDegrees(outLng)};
    }

    /**
     * Maps any angle into the range -180 to 180. Java's % keeps the sign, so -190 stays -190 and
     * the second test adds 360 to give 170. An input of 190 gives -170, and 540 gives exactly 180,
     * which is kept.
     */
    public static float wrapAngle180(float angle) {
        angle = angle % 360.0F;
        if (angle > 180.0F) angle = angle - 360.0F;
        if (angle < -180.0F) angle = angle + 360.0F;
        return angle;
    }

    /**
     * Maps any angle into the range 0 to under 360. For example, -30 % 360 is -30, and adding 360
     * gives 330; an input of 720 gives 0.
     */
    public static float wrapAngle360(float angle) {
        angle = angle % 360.0F;
        if (angle < 0.0F) angle = angle + 360.0F;
        return angle;
    }

    /**
     * Draws a 48 px rounded square in the given colour with a white lightning-bolt path on top.
     * setupStyle registers three of these as charger icons.
     */
    public static Bitmap makeMarker(int color) {
        Bitmap marker = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(marker);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        c.drawRoundRect(new RectF(2, 2, 46, 46), 12, 12, paint);
        paint.setColor(0xFFFFFFFF);
        Path bolt = new Path();
        bolt.moveTo(28, 6); bolt.lineTo(14, 26); bolt.lineTo(23, 26);
        bolt.lineTo(18, 42); bolt.lineTo(36, 20); bolt.lineTo(26, 20); bolt.close();
        c.drawPath(bolt, paint);
        return marker;
    }

    /**
     * From 1000 m up, prints the value divided by 1000 with one decimal in Locale.US, so the
     * separator is a dot and 1250 prints as 1.3. Below 1000 m it prints whole metres. The rounding
     * happens after the test, so 999.6 prints as 1000 with the short suffix.
     */
    public static String formatDistance(float meters) {
        if (meters >= 1000.0F) {
            return String.format(Locale.US, "%.1f \u043a\u043c", meters / 1000.0);
        }
        return Math.round(meters) + " \u043c";
    }

    /**
     * Identity of a camera, built from its coordinates, so points with equal coordinates share a
     * key. announcedKeys, lastAlertKey, lastNotifiedKey and the beep tag all compare this string.
     */
    public static String pointKey(RoadCameraInfo camera) {
        return camera.latitude + "," + camera.longitude;
    }

    /**
     * Renders short, bold white text centred in a 72x48 bitmap. Because ascent is negative,
     * subtracting half of ascent plus descent from the middle line centres the glyphs vertically.
     */
    public static Bitmap makeLabelBitmap(String text) {
        Bitmap bitmap = Bitmap.createBitmap(72, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(-1);
        paint.setTextSize(26.0F);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        canvas.drawText(text, 36.0F, 24.0F - (fontMetrics.ascent + fontMetrics.descent) / 2.0F, paint);
        return bitmap;
    }

    /**
     * Builds RoadCameraInfo entries from the "points" array. A missing "points", "lat" or "lng"
     * throws and fails the whole parse, which onCreate reports with the "points" status.
     */
    public static ArrayList parsePoints(String text) throws JSONException {
        JSONArray points = new JSONObject(text).getJSONArray("points");
        ArrayList list = new ArrayList<>(points.length());
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            // A point flagged mobile is left out unless it is also flagged zona.
            if (point.optBoolean("mobile", false) && !point.optBoolean("zona", false)) {
                continue;
            }
            RoadCameraInfo camera = new RoadCameraInfo();
            camera.latitude = point.getDouble("lat");
            camera.longitude = point.getDouble("lng");
            camera.location = new Location("cam");
            camera.location.setLatitude(camera.latitude);
            camera.location.setLongitude(camera.longitude);
            camera.speedLimit = point.optInt("limit", 0);
            camera.radarSide = point.optString("side", "");
            point.optString("place", "");
            // cameraKind becomes the first listed kind. A radar or toxta entry anywhere in the
            // list also sets isRadar or stationary.
            JSONArray kinds = point.optJSONArray("kinds");
            ArrayList entries = camera.kinds;
            if (kinds != null) {
                for (int k = 0; k < kinds.length(); k++) {
                    String kind = kinds.getString(k);
                    entries.add(kind);
                    if ("radar".equals(kind)) {
                        camera.isRadar = true;
                    }
                    if ("toxta".equals(kind)) {
                        camera.stationary = true;
                    }
                    if (camera.cameraKind.isEmpty()) {
                        camera.cameraKind = kind;
                    }
                }
            }
            // When no kinds are listed, the single "kind" field is used, with "radar" as its
            // default, and it is added to kinds so the alert filter always has at least one entry.
            if (camera.cameraKind.isEmpty()) {
                camera.cameraKind = point.optString("kind", "radar");
            }
            if (entries.isEmpty()) {
                entries.add(camera.cameraKind);
            }
            list.add(camera);
        }
        return list;
    }

    public final void updateHotSpot() {
        // Does nothing while the activity is paused or stopped (state 3 or 4), before the style
        // has loaded, before any location arrives, or while follow mode is off.
        if (lifecycleState >= 3) return;
        if (!styleLoaded || map == null || lastLocation == null || !followMode) return;
        MapLibreMap mapLib = map;
        if (mapLib != null && mapLib.getStyle() != null) {
            GeoJsonSource src = mapLib.getStyle().getSourceAs("hot");
            if (src != null) {
                // The pair 0,0 means no target. Note that GeoJSON takes longitude before latitude.
                if (hotLat == 0.0 && hotLng == 0.0) {
                    src.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}");
                } else {
                    src.setGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                            + hotLng + "," + hotLat + "]},\"properties\":{}}");
                }
            }
        }
        // Every caller that gets past the guards, including each fix and resumeFollow, ends by
        // asking for one Choreographer frame.
        scheduleFrame();
    }

    /**
     * Tries the store app's market URI first, pinned to that app's package. If starting it throws,
     * for example because the app is absent, the web listing opens through openUrl instead.
     */
    public final void openPlayStore() {
        String pkg = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Exception ignored) {
            openUrl("https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /**
     * Prefers a downloaded copy in the files directory when it holds more than 16 bytes, the same
     * minimum downloadIfChanged enforces. Otherwise it reads the bundled asset, and failing that
     * returns "{}". parsePoints throws on "{}", so a missing points file shows up as the "points"
     * status.
     */
    public final String readAssetOrFile(String fileName) {
        File file = new File(getFilesDir(), fileName);
        if (file.isFile() && file.length() > 16L) {
            try (InputStream stream = new FileInputStream(file)) {
                return readStream(stream);
            } catch (Exception ignored) {
            }
        }
        try (InputStream stream = getAssets().open(fileName)) {
            return readStream(stream);
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Re-enters follow mode and snaps the camera and arrow to the last location without waiting
     * for a new one. The pending follow restore on the arrow is cancelled first, since following
     * resumes now.
     */
    public final void resumeFollow() {
        View arrowView = arrow;
        if (arrowView != null) arrowView.removeCallbacks(resumeFollowTask);
        followMode = true;
        updateFollowButton();
        Location current = lastLocation;
        // With no fix yet, only the mode and the button change; the camera is not moved.
        if (current == null) return;
        arrow.setVisibility(View.VISIBLE);
        cameraLat = current.getLatitude();
        cameraLng = current.getLongitude();
        hasPosition = true;
        // The previous cameraBearing is kept while no heading exists yet.
        if (!Float.isNaN(smoothedBearing)) cameraBearing = smoothedBearing;
        currentLat = cameraLat;
        currentLng = cameraLng;
        // Sets lastFixElapsed to now, the same stamp onLocationChanged writes on each accepted
        // fix.
        lastFixElapsed = SystemClock.elapsedRealtime();
        lastCameraUpdate = 0L;
        updateHotSpot();
    }

    /**
     * Persists the choice, restyles the two car buttons and shows or hides the charger layer in
     * the current style. A style loaded later gets the same visibility from setupStyle.
     */
    public final void setElectric(boolean enabled) {
        electricMode = enabled;
        getSharedPreferences("xarita", MODE_PRIVATE).edit().putBoolean("electric", enabled).apply();
        updateElectricButtons();
        MapLibreMap mapLib = map;
        if (mapLib != null && mapLib.getStyle() != null) {
            Layer layer = mapLib.getStyle().getLayer("charger-dots");
            if (layer != null) layer.setProperties(
                    PropertyFactory.visibility(enabled ? "visible" : "none"));
        }
    }

    /**
     * Highway mode leaves only the radar, kamar, polosa and qarshi alerts on; leaving it turns all
     * six kinds back on. Either way, any manual kind choices are overwritten.
     */
    public final void setHighway(boolean enabled) {
        highwayMode = enabled;
        getSharedPreferences("xarita", MODE_PRIVATE).edit().putBoolean("highway", enabled).apply();
        SharedPreferences.Editor editor = getSharedPreferences("xarita", MODE_PRIVATE).edit();
        for (int i = 0; i < kindKeys.length; i = i + 1) {
            boolean enable = !highwayMode
                    || "radar".equals(kindKeys[i])
                    || "kamar".equals(kindKeys[i])
                    || "polosa".equals(kindKeys[i])
                    || "qarshi".equals(kindKeys[i]);
            kindEnabled[i] = enable;
            editor.putBoolean("kind_" + kindKeys[i], enable);
            setKindState(i, enable);
        }
        editor.apply();
        updateHighwayLabels();
        // Clearing announcedKeys lets cameras be announced again under the new filters. Replaying
        // the last fix recomputes the card at once instead of waiting for the next fix.
        announcedKeys.clear();
        Location current = lastLocation;
        if (current != null) onLocationChanged(current);
    }

    /**
     * Persists the mode and re-evaluates day or night; updateTheme reloads the style only when
     * that result changes.
     */
    public final void setTheme(String mode) {
        themeMode = mode;
        getSharedPreferences("xarita", MODE_PRIVATE).edit().putString("theme", mode).apply();
        updateTheme();
    }

    /**
     * Persists the tilt choice and restyles the two buttons. In follow mode with a fix, it only
     * asks updateHotSpot for a frame and returns. Otherwise the camera keeps its target, zoom and
     * bearing and changes only its tilt, to 58 or 0 degrees.
     */
    public final void set3d(boolean enabled) {
        is3d = enabled;
        getSharedPreferences("xarita", MODE_PRIVATE).edit().putBoolean("three_d", enabled).apply();
        flatButton.setBackgroundTintList(ColorStateList.valueOf(!is3d ? -1583199 : -871230449));
        flatButton.setTextColor(!is3d ? -15001068 : -724504);
        button3d.setBackgroundTintList(ColorStateList.valueOf(is3d ? -1583199 : -871230449));
        button3d.setTextColor(is3d ? -15001068 : -724504);
        if (map == null) return;
        lastCameraUpdate = 0L;
        if (followMode && lastLocation != null) {
            updateHotSpot();
            return;
        }
        CameraPosition position = map.getCameraPosition();
        CameraPosition updated = new CameraPosition.Builder(position)
                .tilt(enabled ? 58.0 : 0.0).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(updated));
    }

    /**
     * Sends the store link as plain text through the system chooser; if the chooser cannot start,
     * a short toast is shown instead.
     */
    public final void shareApp() {
        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, (isUzbek
                ? "Radar Detect \u2014 \u0439\u045e\u043b\u0434\u0430\u0433\u0438 \u0440\u0430\u0434\u0430\u0440 \u0432\u0430 \u043a\u0430\u043c\u0435\u0440\u0430\u043b\u0430\u0440 \u04b3\u0430\u049b\u0438\u0434\u0430 \u043e\u0432\u043e\u0437\u043b\u0438 \u043e\u0433\u043e\u04b3\u043b\u0430\u043d\u0442\u0438\u0440\u0438\u0448: "
                : "Radar Detect \u2014 \u0433\u043e\u043b\u043e\u0441\u043e\u0432\u044b\u0435 \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u044f \u043e \u0440\u0430\u0434\u0430\u0440\u0430\u0445 \u0438 \u043a\u0430\u043c\u0435\u0440\u0430\u0445 \u043d\u0430 \u0434\u043e\u0440\u043e\u0433\u0435: ")
                + url);
        try {
            startActivity(Intent.createChooser(intent, isUzbek
                    ? "\u0423\u043b\u0430\u0448\u0438\u0448"
                    : "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f"));
        } catch (Exception ignored) {
            Toast.makeText(this, isUzbek
                    ? "\u041e\u0447\u0438\u043b\u043c\u0430\u0434\u0438"
                    : "\u041d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u043e\u0441\u044c", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the key before showing the text so refreshTexts can translate the line later.
     * onLocationChanged hides the line again on the next accepted fix.
     */
    public final void showStatus(String key) {
        statusKey = key;
        String text = statusMessage(key);
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Compact mode is applied while settings are open: it hides the banner, makes the backdrop
     * transparent and docks the card at the bottom without margins. Full mode docks the card at
     * the top with 12 dp sides, an 8 dp top and a 24 dp bottom. Margins are dp times density, so
     * at density 2.0 the sides are 24 px.
     */
    public final void setPanelCompact(boolean compact) {
        if (menuPanel == null) return;
        View banner = findViewById(R.id.menu_banner);
        if (banner != null) banner.setVisibility(compact ? View.GONE : View.VISIBLE);
        menuPanel.setBackgroundColor(compact ? 0 : -15592680);
        LinearLayout card = findViewById(R.id.menu_card);
        card.setBackgroundResource(compact ? R.drawable.card_bg_compact : R.drawable.card_bg);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        params.gravity = compact ? Gravity.BOTTOM : Gravity.TOP;
        params.leftMargin = Math.round((compact ? 0 : 12) * density);
        params.rightMargin = params.leftMargin;
        params.topMargin = compact ? 0 : Math.round(8.0F * density);
        params.bottomMargin = compact ? 0 : Math.round(density * 24.0F);
        card.setLayoutParams(params);
    }

    /**
     * Posts at most one Choreographer callback at a time and records when it was requested.
     * Nothing is posted before the MapView exists.
     */
    public final void scheduleFrame() {
        if (!frameScheduled && mapView != null) {
            frameScheduled = true;
            frameStart = SystemClock.elapsedRealtime();
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    /**
     * Requires fine location permission. Registration happens once, until stopLocationUpdates
     * clears locationRequested. GPS is requested every 200 ms and network every 2 s, with no
     * distance threshold, and only providers enabled at this moment are registered.
     */
    public final void startLocationUpdates() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        if (locationManager == null) locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationRequested) {
            locationRequested = true;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 200L, 0.0F, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 2000L, 0.0F, this);
            }
            // Seeds the screen with a cached fix, trying GPS first. The cached fix passes through
            // the same filters, so an inaccurate one is ignored.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) onLocationChanged(last);
        }
        // Shows the waiting text whenever no fix has been accepted yet, including on later
        // resumes.
        if (lastLocation == null) showStatus("gps_wait");
    }

    /**
     * Clears isDestroyed, resets progress to 0, shows the pack panel and rebinds the retry button,
     * all before the "map-pack" worker thread starts.
     */
    public final void startMapPackDownload() {
        isDestroyed = false;
        packStatus = "load";
        packPercent = 0;
        packView.setVisibility(View.VISIBLE);
        updatePackStatus();
        packProgress.setProgress(0);
        findViewById(R.id.pack_retry).setOnClickListener(new DriveClickListener(this, 0));
        new Thread(new DriveTask(this, 2), "map-pack").start();
    }

    /**
     * Unregisters only if registered, then silences both the voice clips and the approach beeps so
     * nothing plays while stopped.
     */
    public final void stopLocationUpdates() {
        LocationManager manager = locationManager;
        if (manager != null && locationRequested) {
            manager.removeUpdates(this);
        }
        locationRequested = false;
        if (voicePlayer != null) voicePlayer.stop();
        if (approachAlert != null) approachAlert.stop();
    }

    /**
     * Reads a bundled asset as UTF-8. When localTiles is set, the remote tile URL template in the
     * text is replaced by the local archive template, so the style loads tiles from the pack. Any
     * failure returns "{}".
     */
    public final String readAssetText(String fileName) {
        try {
            InputStream input = getAssets().open(fileName);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int length = input.read(buffer);
                if (length <= 0) break;
                output.write(buffer, 0, length);
            }
            input.close();
            String data = output.toString(StandardCharsets.UTF_8.name());
            if (!localTiles) {
                return data;
            }
            return data.replace("https://tiles.example/tiles/uzbekistan/{z}/{x}/{y}",
                    "http://pmtiles.local/uz/{z}/{x}/{y}");
        } catch (Exception ignored) {
            return "{}";
        }
    }

    // Пищалка приближения к радару, пока голосовое оповещение не звучит
    public final void handleAlert(AlertHit hit, boolean driving) {
        // The hit and the driving flag are stored even when no alert object exists yet.
        currentHit = hit;
        alertDriving = driving;
        if (approachAlert == null) return;
        // Beeps only when sound is on, the car is driving, and the target is a radar more than 30
        // m away that has already been announced. Every other case ends in stop().
        if (!isMuted && driving && hit != null) {
            float distance = hit.distance;
            RoadCameraInfo camera = hit.camera;
            if (camera.isRadar && !(distance <= 30.0F) && announcedKeys.contains(pointKey(camera))) {
                VoicePlayer player = voicePlayer;
                // While a voice clip is playing or waiting in the queue, the beeps are paused and
                // their tag is cleared so the two sounds do not overlap.
                if (player != null && (player.player != null || !player.queue.isEmpty())) {
                    ApproachAlert alert = approachAlert;
                    alert.active = false;
                    alert.pendingTag = "";
                    alert.handler.removeCallbacks(alert.beepTask);
                    return;
                }
                // alertMs grows from 620 ms at 30 m to 1600 ms at 400 m and beyond. At 215 m the
                // fraction is 0.5, giving 490 + 620 = 1110 ms.
                float fraction = (distance - 30.0F) / 370.0F;
                if (fraction < 0.0F) fraction = 0.0F;
                if (fraction > 1.0F) fraction = 1.0F;
                ApproachAlert alert = approachAlert;
                String key = pointKey(camera);
                TickRunnable tick = alert.beepTask;
                Handler handler = alert.handler;
                alert.alertMs = (long) (fraction * 980.0F) + 620L;
                alert.pendingTag = key;
                // An alert that is already running only picks up the new alertMs and tag; focus is
                // requested and the beep task posted only on the first start.
                if (alert.active) return;
                alert.active = true;
                AudioManager manager = alert.audioManager;
                if (Build.VERSION.SDK_INT >= 26) {
                    AudioFocusCompat.requestFocus(manager, alert.focusRequest =
                            AudioFocusCompat.newFocusRequestBuilder().setAudioAttributes(alert.alertAttrs).build());
                } else {
                    manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                }
                // Removing before posting keeps a single beep task queued.
                handler.removeCallbacks(tick);
                handler.post(tick);
                return;
            }
        }
        approachAlert.stop();
    }

    /**
     * Adds the app's sources, images and layers to a freshly loaded style. Layers are added in
     * order, so each draws above the previous: camera dots, signal icons, hot dot, route line,
     * then charger icons.
     */
    public final void setupStyle(Style style) {
        // The camera source is built from cameraPoints when the style loads, and each point
        // carries a color property.
        style.addSource(new GeoJsonSource("cams", buildCamerasGeoJson()));
        style.addSource(new GeoJsonSource("signals", readAssetText("signals.json")));
        style.addSource(new GeoJsonSource("hot", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
        style.addSource(new GeoJsonSource("route", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
        style.addSource(new GeoJsonSource("chargers", readAssetOrFile("chargers.geojson")));
        // Draws the traffic-light icon in code, with a rounded body, a short pole and three
        // circles, and registers it as "svetofor".
        Bitmap lights = Bitmap.createBitmap(64, 104, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(lights);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(-15001068);
        canvas.drawRoundRect(new RectF(16, 2, 48, 90), 12, 12, paint);
        paint.setColor(-12962776);
        canvas.drawRect(29, 88, 35, 102, paint);
        paint.setColor(-1946805);
        canvas.drawCircle(32, 22, 9, paint);
        paint.setColor(-1583199);
        canvas.drawCircle(32, 46, 9, paint);
        paint.setColor(-12808379);
        canvas.drawCircle(32, 70, 9, paint);
        style.addImage("svetofor", lights);
        style.addImage("chg-tok", makeMarker(-14714310));
        style.addImage("chg-spe", makeMarker(-15374912));
        style.addImage("chg-meg", makeMarker(-1683200));

        CircleLayer dots = new CircleLayer("cams-dots", "cams");
        dots.setProperties(
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleColor(Expression.get("color")),
                PropertyFactory.circleStrokeWidth(1.5f),
                PropertyFactory.circleStrokeColor("#ffffff"));
        style.addLayer(dots);
        SymbolLayer icons = new SymbolLayer("signals-icon", "signals");
        // Signal icons appear from zoom 14 and may overlap anything.
        icons.setMinZoom(14f);
        icons.setProperties(
                PropertyFactory.iconImage("svetofor"),
                PropertyFactory.iconSize(0.36f),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true));
        style.addLayer(icons);
        CircleLayer hotDot = new CircleLayer("hot-dot", "hot");
        hotDot.setProperties(
                PropertyFactory.circleRadius(11f),
                PropertyFactory.circleColor("#e24b4b"),
                PropertyFactory.circleOpacity(0.35f));
        style.addLayer(hotDot);
        LineLayer routeLine = new LineLayer("route-line", "route");
        routeLine.setProperties(
                PropertyFactory.lineColor("#2f6fbe"),
                PropertyFactory.lineWidth(5f),
                PropertyFactory.lineOpacity(0.9f));
        style.addLayer(routeLine);
        // Charger icons appear from zoom 11 and choose their image by the "company" property, with
        // a default image for any other value. They avoid overlapping other symbols, and their
        // visibility follows electricMode.
        SymbolLayer chargers = new SymbolLayer("charger-dots", "chargers");
        chargers.setMinZoom(11f);
        chargers.setProperties(
                PropertyFactory.iconImage(Expression.switchCase(
                        Expression.eq(Expression.get("company"), Expression.literal("spectre")),
                        Expression.literal("chg-spe"),
                        Expression.eq(Expression.get("company"), Expression.literal("megawatt")),
                        Expression.literal("chg-meg"),
                        Expression.literal("chg-tok"))),
                PropertyFactory.iconSize(0.42f),
                PropertyFactory.iconAllowOverlap(false),
                PropertyFactory.iconIgnorePlacement(false));
        chargers.setProperties(PropertyFactory.visibility(electricMode ? "visible" : "none"));
        style.addLayer(chargers);
    }

    /**
     * Rewrites every label in the current language and restyles the language buttons, the kind
     * toggles and the road text, so it needs the views bound in onCreate. Settings visibility is
     * read first so the compact layout can be re-applied.
     */
    public final void refreshTexts() {
        ((TextView) findViewById(R.id.speed_unit)).setText(isUzbek ? "\u043a\u043c/\u0441" : "\u043a\u043c/\u0447");
        ((TextView) findViewById(R.id.menu_back)).setText("\u2190");
        View settingsPanelLocal = settingsPanel;
        boolean settingsVisible = settingsPanelLocal != null
                && settingsPanelLocal.getVisibility() == View.VISIBLE;
        ((TextView) findViewById(R.id.menu_title)).setText("\u041c\u0435\u043d\u044e");
        ((TextView) findViewById(R.id.settings_title)).setText(isUzbek
                ? "\u0421\u043e\u0437\u043b\u0430\u0448"
                : "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        ((TextView) findViewById(R.id.settings_note)).setText(isUzbek
                ? "\u0419\u045e\u043b\u0434\u0430 \u0431\u0443 \u0435\u0440 \u043e\u0447\u0438\u043b\u043c\u0430\u0439\u0434\u0438. \u0428\u0430\u04b3\u0430\u0440 \u0432\u0430 \u0442\u0440\u0430\u0441\u0441\u0430 \u0448\u0443 \u0435\u0440\u0434\u0430."
                : "\u0412 \u043f\u0443\u0442\u0438 \u044d\u0442\u043e \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f. \u0413\u043e\u0440\u043e\u0434 \u0438 \u0442\u0440\u0430\u0441\u0441\u0430 \u0437\u0434\u0435\u0441\u044c.");
        if (settingsVisible) setPanelCompact(true);
        refreshMenuTexts();
        ((TextView) findViewById(R.id.road_title)).setText(isUzbek ? "\u0419\u040e\u041b" : "\u0414\u041e\u0420\u041e\u0413\u0410");
        cityButton.setText(isUzbek ? "\u0428\u0430\u04b3\u0430\u0440" : "\u0413\u043e\u0440\u043e\u0434");
        ((TextView) findViewById(R.id.car_text)).setText(isUzbek
                ? "\u041c\u0430\u0448\u0438\u043d\u0430. \u00ab\u0411\u0435\u043d\u0437\u0438\u043d / \u0433\u0430\u0437\u00bb \u0442\u0430\u043d\u043b\u0430\u043d\u0441\u0430, \u049b\u0443\u0432\u0432\u0430\u0442\u043b\u0430\u0448 \u0448\u043e\u0445\u043e\u0431\u0447\u0430\u043b\u0430\u0440\u0438 \u0445\u0430\u0440\u0438\u0442\u0430\u0434\u0430 \u043a\u045e\u0440\u0438\u043d\u043c\u0430\u0439\u0434\u0438."
                : "\u041c\u0430\u0448\u0438\u043d\u0430. \u0415\u0441\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u00ab\u0411\u0435\u043d\u0437\u0438\u043d / \u0433\u0430\u0437\u00bb, \u0437\u0430\u0440\u044f\u0434\u043d\u044b\u0435 \u0441\u0442\u0430\u043d\u0446\u0438\u0438 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u043d\u0435 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e\u0442\u0441\u044f.");
        petrolButton.setText("\u0411\u0435\u043d\u0437\u0438\u043d / \u0433\u0430\u0437");
        hybridButton.setText("\u0413\u0438\u0431\u0440\u0438\u0434 / \u044d\u043b\u0435\u043a\u0442\u0440\u043e");
        updateElectricButtons();
        highwayButton.setText("\u0422\u0440\u0430\u0441\u0441\u0430");
        ((TextView) findViewById(R.id.map_title)).setText(isUzbek ? "\u0425\u0430\u0440\u0438\u0442\u0430" : "\u041a\u0430\u0440\u0442\u0430");
        ((TextView) findViewById(R.id.theme_day)).setText(isUzbek ? "\u041a\u0443\u043d" : "\u0414\u0435\u043d\u044c");
        ((TextView) findViewById(R.id.theme_night)).setText(isUzbek ? "\u0422\u0443\u043d" : "\u041d\u043e\u0447\u044c");
        ((TextView) findViewById(R.id.theme_auto)).setText("\u0410\u0432\u0442\u043e");
        ((TextView) findViewById(R.id.alerts_title)).setText(isUzbek
                ? "\u041e\u0413\u041e\u04b2\u041b\u0410\u041d\u0422\u0418\u0420\u0418\u0428"
                : "\u041e\u041f\u041e\u0412\u0415\u0429\u0415\u041d\u0418\u0415");
        ((TextView) findViewById(R.id.kind_radar_name)).setText("\u0420\u0430\u0434\u0430\u0440");
        ((TextView) findViewById(R.id.kind_kamar_name)).setText(isUzbek
                ? "\u041a\u0430\u043c\u0430\u0440"
                : "\u0421\u0440\u0435\u0434\u043d\u044f\u044f");
        ((TextView) findViewById(R.id.kind_qizil_name)).setText(isUzbek
                ? "\u049a\u0438\u0437\u0438\u043b \u0447\u0438\u0440\u043e\u049b"
                : "\u041a\u0440\u0430\u0441\u043d\u044b\u0439");
        ((TextView) findViewById(R.id.kind_polosa_name)).setText(isUzbek
                ? "\u04b2\u0430\u0440\u0430\u043a\u0430\u0442\u043b\u0430\u043d\u0438\u0448 \u0431\u045e\u043b\u0430\u0433\u0438"
                : "\u041f\u043e\u043b\u043e\u0441\u0430");
        ((TextView) findViewById(R.id.kind_toxta_name)).setText(isUzbek
                ? "\u0422\u045e\u0445\u0442\u0430\u0431 \u0442\u0443\u0440\u0438\u0448"
                : "\u0421\u0442\u043e\u044f\u043d\u043a\u0430");
        ((TextView) findViewById(R.id.kind_qarshi_name)).setText(isUzbek
                ? "\u049a\u0430\u0440\u0430\u043c\u0430-\u049b\u0430\u0440\u0448\u0438"
                : "\u0412\u0441\u0442\u0440\u0435\u0447\u043a\u0430");
        ((TextView) findViewById(R.id.pack_title)).setText(isUzbek
                ? "\u040e\u0437\u0431\u0435\u043a\u0438\u0441\u0442\u043e\u043d"
                : "\u0423\u0437\u0431\u0435\u043a\u0438\u0441\u0442\u0430\u043d");
        ((TextView) findViewById(R.id.contact_title)).setText(isUzbek ? "\u0410\u043b\u043e\u049b\u0430" : "\u0421\u0432\u044f\u0437\u044c");
        ((TextView) findViewById(R.id.contact_group)).setText(isUzbek
                ? "Telegram \u0433\u0443\u0440\u0443\u04b3"
                : "\u0413\u0440\u0443\u043f\u043f\u0430 \u0432 Telegram");
        ((TextView) findViewById(R.id.contact_privacy)).setText(isUzbek
                ? "\u041c\u0430\u0445\u0444\u0438\u0439\u043b\u0438\u043a \u0441\u0438\u0451\u0441\u0430\u0442\u0438"
                : "\u041a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c");
        findViewById(R.id.menu_button).setContentDescription("\u041c\u0435\u043d\u044e");
        View soundButtonLocal = soundButton;
        if (soundButtonLocal != null) soundButtonLocal.setContentDescription(isUzbek
                ? "\u041e\u0432\u043e\u0437"
                : "\u0417\u0432\u0443\u043a");
        View locateButtonLocal = locateButton;
        if (locateButtonLocal != null) locateButtonLocal.setContentDescription(isUzbek
                ? "\u0416\u043e\u0439\u043b\u0430\u0448\u0443\u0432"
                : "\u041c\u0435\u0441\u0442\u043e");
        findViewById(R.id.lang_uz).setBackgroundColor(isUzbek ? -12959148 : -14013132);
        findViewById(R.id.lang_ru).setBackgroundColor(!isUzbek ? -12959148 : -14013132);
        updateHighwayLabels();
        findViewById(R.id.contact_group).setBackground(makeRoundBackground(-1649254));
        findViewById(R.id.contact_privacy).setBackground(makeRoundBackground(-1514280));
        for (int i = 0; i < kindKeys.length; i = i + 1) {
            setKindState(i, kindEnabled[i]);
        }
        // Only a status line already on screen is reworded, using statusKey.
        if (statusText.getVisibility() == View.VISIBLE) {
            String text = statusMessage(statusKey);
            statusText.setText(text);
            statusText.setVisibility(View.VISIBLE);
        }
        View packViewLocal = packView;
        if (packViewLocal != null && packViewLocal.getVisibility() == View.VISIBLE) updatePackStatus();
    }

    public final void updateTheme() {
        boolean night;
        if ("night".equals(themeMode)) {
            night = true;
        } else if ("auto".equals(themeMode)) {
            // Высота солнца над горизонтом для последнего известного места
            double lat = sunLat;
            double lng = sunLng;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            double dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            // Zone offset plus daylight offset, converted from milliseconds to hours; for UTC+5
            // this is 18,000,000 / 3,600,000 = 5.
            double utcOffset = (calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET)) / 3.6E06;
            double hours = calendar.get(Calendar.SECOND) / 3600.0
                    + (calendar.get(Calendar.MINUTE) / 60.0 + calendar.get(Calendar.HOUR_OF_DAY));
            // Declination advances 360/365 degrees per day, counted from day 81. The hour angle
            // adds an equation-of-time term in minutes, longitude over 15, and local time minus
            // the UTC offset, then subtracts 12 h and multiplies by 15 degrees. At solar noon the
            // hour angle is 0, so on day 81 at latitude 41.31 the elevation is about 48.7 degrees.
            double days = dayOfYear - 81.0;
            double declination = Math.sin(Math.toRadians(0.9863013698630136 * days)) * 23.45;
            double yearAngle = days * 6.283185307179586 / 364.0;
            double hourAngle = ((Math.sin(2.0 * yearAngle) * 9.87 - Math.cos(yearAngle) * 7.53
                    - Math.sin(yearAngle) * 1.5) / 60.0 + (lng / 15.0 + hours - utcOffset) - 12.0) * 15.0;
            double elevation = Math.toDegrees(Math.asin(Math.cos(Math.toRadians(hourAngle))
                    * (Math.cos(Math.toRadians(declination)) * Math.cos(Math.toRadians(lat)))
                    + Math.sin(Math.toRadians(declination)) * Math.sin(Math.toRadians(lat))));
            // Night starts just below the horizon, at -0.8 degrees.
            night = elevation < -0.8;
        } else {
            night = false;
        }
        styleToggle((TextView) findViewById(R.id.theme_day), "day".equals(themeMode));
        styleToggle((TextView) findViewById(R.id.theme_night), "night".equals(themeMode));
        styleToggle((TextView) findViewById(R.id.theme_auto), "auto".equals(themeMode));
        // The arrow is told the night flag on every call, but the style is reloaded only when that
        // flag changes.
        if (arrow != null) arrow.setNight(night);
        if (night == isNightStyle) return;
        isNightStyle = night;
        MapLibreMap mapLib = map;
        if (mapLib != null) {
            // styleLoaded is dropped before setStyle, so updateHotSpot does nothing while the new
            // style loads.
            styleLoaded = false;
            mapLib.setStyle(new Style.Builder().fromJson(
                    readAssetText(isNightStyle ? "style-night.json" : "style.json")),
                    new StyleLoadedListener(this, 0));
        }
    }

    // Квадрат горизонтальной составляющей оси устройства (0..2 — оси, 3..5 — они же с обратным знаком)
    public final float axisScore(int axis) {
        // Reads the east and north parts of the chosen axis, rotationMatrix[index] and [index +
        // 3]. The score runs from 0 for an upright axis to 1 for a level one. The sign cancels in
        // the squares, so axis and axis + 3 always score the same.
        int sign = axis < 3 ? 1 : -1;
        int index = axis % 3;
        float x = sign * rotationMatrix[index];
        float y = sign * rotationMatrix[index + 3];
        return y * y + x * x;
    }

    /**
     * While the menu is open, both the press and the release of Back are consumed, and only the
     * release runs handleBack, so one press closes one layer. In every other case Back goes to the
     * framework.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && menuPanel.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP) handleBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Serialises every camera, whatever its kind toggle, as a point with a color property that the
     * cams-dots layer reads. Radars get one colour, toxta points a second, and all others a third.
     * Coordinates are written longitude first.
     */
    public final String buildCamerasGeoJson() {
        StringBuilder builder = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        boolean first = true;
        ArrayList points = cameraPoints;
        int size = points.size();
        int index = 0;
        while (index < size) {
            Object item = points.get(index);
            index = index + 1;
            RoadCameraInfo camera = (RoadCameraInfo) item;
            if (!first) builder.append(',');
            builder.append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[");
            builder.append(camera.longitude);
            builder.append(',');
            builder.append(camera.latitude);
            builder.append("]},\"properties\":{\"color\":\"");
            builder.append(camera.isRadar
                    ? "#e24b4b"
                    : "toxta".equals(camera.cameraKind) ? "#2f6fbe" : "#c4922a");
            builder.append("\"}}");
            first = false;
        }
        return builder.append("]}").toString();
    }

    /**
     * Persists "uz" or "ru", the values onCreate checks before falling back to the device locale,
     * then rewrites all texts.
     */
    public final void setLanguage(boolean uzbek) {
        isUzbek = uzbek;
        getSharedPreferences("xarita", MODE_PRIVATE).edit()
                .putString("lang", uzbek ? "uz" : "ru").apply();
        refreshTexts();
    }

    /**
     * Closes only the settings subpanel and restores the menu list and the full-size card; the
     * menu panel itself stays open.
     */
    public final void hideMenu() {
        View settingsPanelLocal = settingsPanel;
        if (settingsPanelLocal == null) return;
        settingsPanelLocal.setVisibility(View.GONE);
        findViewById(R.id.menu_settings).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_items).setVisibility(View.VISIBLE);
        setPanelCompact(false);
        if (menuPanel != null) ((TextView) findViewById(R.id.menu_title)).setText("\u041c\u0435\u043d\u044e");
    }

    // Скачивает файл, если он изменился на сервере (If-Modified-Since); true — файл обновлён
    public final boolean downloadIfChanged(String url, String fileName, String prefKey) {
        // If-Modified-Since is sent only when the local file exists, so a deleted file forces a
        // full download even when a date is stored.
        HttpURLConnection connection = null;
        try {
            SharedPreferences prefs = getSharedPreferences("xarita", MODE_PRIVATE);
            File file = new File(getFilesDir(), fileName);
            String lastModified = "";
            if (file.isFile()) {
                lastModified = prefs.getString(prefKey, "");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            if (!lastModified.isEmpty()) {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
            int responseCode = connection.getResponseCode();
            // An unchanged reply (304) and any status other than 200 both report that nothing was
            // updated.
            if (responseCode == 304) {
                return false;
            }
            if (responseCode != 200) {
                return false;
            }
            // The body goes to a .tmp file first, so a failed or partial download does not
            // overwrite the working copy.
            File tmp = new File(getFilesDir(), fileName.concat(".tmp"));
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int length = input.read(buffer);
                    if (length <= 0) break;
                    output.write(buffer, 0, length);
                }
            }
            // Files under 16 bytes are rejected, the same minimum readAssetOrFile applies before
            // it uses a downloaded file.
            if (tmp.length() < 16L) {
                tmp.delete();
                return false;
            }
            String body;
            try (InputStream input = new FileInputStream(tmp)) {
                body = readStream(input);
            }
            // points.json must parse and contain a "points" array; any other file must at least
            // contain the quoted FeatureCollection type string.
            if ("points.json".equals(fileName)) {
                try {
                    new JSONObject(body).getJSONArray("points");
                } catch (Exception e) {
                    tmp.delete();
                    return false;
                }
            } else if (!body.contains("\"FeatureCollection\"")) {
                tmp.delete();
                return false;
            }
            // If the rename fails, the bytes are copied over the target and the temp file is
            // removed.
            if (!tmp.renameTo(file)) {
                try (InputStream input = new FileInputStream(tmp);
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int length = input.read(buffer);
                        if (length <= 0) break;
                        output.write(buffer, 0, length);
                    }
                }
                tmp.delete();
            }
            // The server date is stored only after the new file is in place, so a failed install
            // keeps the old date and the next call asks again.
            String headerField = connection.getHeaderField("Last-Modified");
            if (headerField != null && !headerField.isEmpty()) {
                prefs.edit().putString(prefKey, headerField).apply();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the map's zoom into zoomLevel, clamped to 8..18.5, so a pinch to 19.2 is stored as
     * 18.5, and flags the change.
     */
    public final void clampZoom() {
        MapLibreMap mapLib = map;
        if (mapLib == null) return;
        float z = (float) mapLib.getCameraPosition().zoom;
        if (z < 8f) z = 8f;
        if (z > 18.5f) z = 18.5f;
        zoomLevel = z;
        zoomChanged = true;
    }

    /**
     * Closes one layer per call: aboutPanel first, then settings, then the menu. With nothing open,
     * the task is sent to the background instead of finishing the activity.
     */
    public final void handleBack() {
        if (aboutPanel != null && aboutPanel.getVisibility() == View.VISIBLE) {
            aboutPanel.setVisibility(View.GONE);
            return;
        }
        View settingsPanelLocal = settingsPanel;
        if (settingsPanelLocal != null && settingsPanelLocal.getVisibility() == View.VISIBLE) {
            hideMenu();
            return;
        }
        if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
            // Closing the whole menu also hides the about panel and resets the settings view, so
            // the menu reopens at its item list.
            if (aboutPanel != null) {
                aboutPanel.setVisibility(View.GONE);
            }
            hideMenu();
            menuPanel.setVisibility(View.GONE);
            return;
        }
        moveTaskToBack(true);
    }

    /**
     * Opens the URL with any app that handles it; if none can start, a short toast is shown
     * instead.
     */
    public final void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Toast.makeText(this, isUzbek
                    ? "\u041e\u0447\u0438\u043b\u043c\u0430\u0434\u0438"
                    : "\u041d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u043e\u0441\u044c", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the framework's back press into the same layer-by-layer handler.
     */
    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 33 and above, a back callback is registered with the dispatcher; onDestroy
        // unregisters it.
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback = new BackInvokedCallback(this);
            BackCompat.register(getOnBackInvokedDispatcher(), backCallback);
        }
        // MapLibre has to be initialised before inflating a layout that contains a MapView.
        MapLibre.getInstance(this);
        setContentView(R.layout.activity_drive);

        String savedLanguage = getSharedPreferences("xarita", MODE_PRIVATE)
                .getString("lang", "");
        // A saved "uz" or "ru" choice takes priority; without one, the device locale decides.
        if ("uz".equals(savedLanguage)) {
            isUzbek = true;
        } else if ("ru".equals(savedLanguage)) {
            isUzbek = false;
        } else {
            isUzbek = "uz".equals(Locale.getDefault().getLanguage());
        }

        // Держим экран включённым
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        speedText = findViewById(R.id.speed);
        distanceText = findViewById(R.id.hot_distance);
        nameText = findViewById(R.id.hot_name);
        upcomingText = findViewById(R.id.hot_upcoming);
        statusText = findViewById(R.id.status);
        statusLabel = findViewById(R.id.status_label);
        roadText = findViewById(R.id.road_text);
        hotCard = findViewById(R.id.hot_card);
        menuPanel = findViewById(R.id.menu);
        arrow = findViewById(R.id.arrow);
        cityButton = findViewById(R.id.road_city);
        highwayButton = findViewById(R.id.road_highway);
        // Each setting is loaded before its buttons are styled, so the first draw already matches
        // the stored choice.
        highwayMode = getSharedPreferences("xarita", MODE_PRIVATE).getBoolean("highway", false);
        updateHighwayLabels();
        cityButton.setOnClickListener(new DriveClickListener(this, 2));
        highwayButton.setOnClickListener(new DriveActivityClickListener(this, 7));
        petrolButton = findViewById(R.id.car_petrol);
        hybridButton = findViewById(R.id.car_hybrid);
        electricMode = getSharedPreferences("xarita", MODE_PRIVATE).getBoolean("electric", false);
        updateElectricButtons();
        petrolButton.setOnClickListener(new DriveActivityClickListener(this, 18));
        hybridButton.setOnClickListener(new DriveActivityClickListener(this, 24));
        findViewById(R.id.menu_button).setOnClickListener(new DriveActivityClickListener(this, 25));
        menuPanel.setOnClickListener(new DriveActivityClickListener(this, 26));
        findViewById(R.id.menu_close).setOnClickListener(new DriveActivityClickListener(this, 27));
        findViewById(R.id.menu_back).setOnClickListener(new DriveActivityClickListener(this, 28));
        findViewById(R.id.menu_card).setOnClickListener(new NoOpClickListener());
        ImageView langUzButton = findViewById(R.id.lang_uz);
        ImageView langRuButton = findViewById(R.id.lang_ru);
        langUzButton.setImageBitmap(makeLabelBitmap("\u040e\u0417"));
        langRuButton.setImageBitmap(makeLabelBitmap("\u0420\u0423"));
        langUzButton.setOnClickListener(new DriveActivityClickListener(this, 29));
        langRuButton.setOnClickListener(new DriveClickListener(this, 3));
        locateButton = findViewById(R.id.locate);
        locateButton.setOnClickListener(new DriveClickListener(this, 4));
        flatButton = findViewById(R.id.flat);
        button3d = findViewById(R.id.three_d);
        is3d = getSharedPreferences("xarita", MODE_PRIVATE).getBoolean("three_d", false);
        flatButton.setOnClickListener(new DriveClickListener(this, 5));
        button3d.setOnClickListener(new DriveActivityClickListener(this, 0));
        flatButton.setBackgroundTintList(ColorStateList.valueOf(!is3d ? -1583199 : -871230449));
        flatButton.setTextColor(!is3d ? -15001068 : -724504);
        button3d.setBackgroundTintList(ColorStateList.valueOf(is3d ? -1583199 : -871230449));
        button3d.setTextColor(is3d ? -15001068 : -724504);
        SharedPreferences prefs = getSharedPreferences("xarita", MODE_PRIVATE);
        // Doubles are stored as long bits because SharedPreferences has no double type; the
        // defaults apply until a fix has been saved.
        sunLat = Double.longBitsToDouble(prefs.getLong("sun_lat", Double.doubleToLongBits(41.31)));
        sunLng = Double.longBitsToDouble(prefs.getLong("sun_lng", Double.doubleToLongBits(69.24)));
        // Старый флаг night переходит в режим темы
        themeMode = prefs.getString("theme",
                prefs.getBoolean("night", false) ? "night" : "day");
        findViewById(R.id.theme_day).setOnClickListener(new DriveActivityClickListener(this, 1));
        findViewById(R.id.theme_night).setOnClickListener(new DriveActivityClickListener(this, 2));
        findViewById(R.id.theme_auto).setOnClickListener(new DriveActivityClickListener(this, 3));
        // Depends on themeMode and the sun place loaded just above.
        updateTheme();
        soundButton = findViewById(R.id.sound);
        isMuted = getSharedPreferences("xarita", MODE_PRIVATE).getBoolean("mute", false);
        soundButton.setOnClickListener(new DriveActivityClickListener(this, 4));
        updateSoundIcon();
        SharedPreferences kindPrefs = getSharedPreferences("xarita", MODE_PRIVATE);
        for (int i = 0; i < kindKeys.length; i = i + 1) {
            // A kind defaults to on when no preference exists for it.
            kindEnabled[i] = kindPrefs.getBoolean("kind_" + kindKeys[i], true);
            findViewById(kindButtonIds[i]).setOnClickListener(new KindToggleListener(this, i));
            setKindState(i, kindEnabled[i]);
        }
        updateFollowButton();
        // Needs cityButton, petrolButton, hybridButton, highwayButton and statusText bound above.
        // settingsPanel is still null here, so the compact check is skipped.
        refreshTexts();
        findViewById(R.id.contact_group).setOnClickListener(new DriveActivityClickListener(this, 5));
        findViewById(R.id.contact_privacy).setOnClickListener(new DriveActivityClickListener(this, 6));
        aboutPanel = findViewById(R.id.about_panel);
        settingsPanel = findViewById(R.id.settings);
        findViewById(R.id.menu_settings).setOnClickListener(new DriveActivityClickListener(this, 8));
        findViewById(R.id.menu_rate).setOnClickListener(new DriveActivityClickListener(this, 9));
        findViewById(R.id.menu_share).setOnClickListener(new DriveActivityClickListener(this, 10));
        findViewById(R.id.menu_report).setOnClickListener(new DriveActivityClickListener(this, 11));
        findViewById(R.id.menu_sources).setOnClickListener(new DriveActivityClickListener(this, 12));
        findViewById(R.id.menu_write).setOnClickListener(new DriveActivityClickListener(this, 13));
        findViewById(R.id.menu_chat).setOnClickListener(new DriveActivityClickListener(this, 14));
        findViewById(R.id.menu_channel).setOnClickListener(new DriveActivityClickListener(this, 15));
        findViewById(R.id.about_close).setOnClickListener(new DriveActivityClickListener(this, 16));
        findViewById(R.id.settings_close).setOnClickListener(new DriveActivityClickListener(this, 17));
        findViewById(R.id.about_rate).setOnClickListener(new DriveActivityClickListener(this, 19));
        findViewById(R.id.about_share).setOnClickListener(new DriveActivityClickListener(this, 20));
        findViewById(R.id.about_write).setOnClickListener(new DriveActivityClickListener(this, 21));
        findViewById(R.id.about_group).setOnClickListener(new DriveActivityClickListener(this, 22));
        refreshMenuTexts();

        // Shown while the "agreed" flag is false. The dialog cannot be cancelled and has a single
        // button.
        if (!prefs.getBoolean("agreed", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("radardetect")
                    .setMessage(isUzbek
                            ? "\u0419\u045e\u043b\u0434\u0430\u0433\u0438 \u043a\u0430\u043c\u0435\u0440\u0430\u043b\u0430\u0440 \u0445\u0430\u0440\u0438\u0442\u0430\u0441\u0438.\n\n\u0418\u043b\u043e\u0432\u0430\u0434\u0430\u043d \u0444\u043e\u0439\u0434\u0430\u043b\u0430\u043d\u0438\u0431, \u049b\u0443\u0439\u0438\u0434\u0430\u0433\u0438\u043b\u0430\u0440\u0433\u0430 \u0440\u043e\u0437\u0438\u043b\u0438\u043a \u0431\u0435\u0440\u0430\u0441\u0438\u0437:\n1) \u0414\u043e\u0438\u043c\u043e \u0439\u045e\u043b\u0433\u0430 \u049b\u0430\u0440\u0430\u043d\u0433 \u0432\u0430 \u0439\u045e\u043b \u04b3\u0430\u0440\u0430\u043a\u0430\u0442\u0438 \u049b\u043e\u0438\u0434\u0430\u043b\u0430\u0440\u0438\u0433\u0430 \u0440\u0438\u043e\u044f \u049b\u0438\u043b\u0438\u043d\u0433, \u04b3\u0430\u0439\u0434\u0430\u0431 \u0431\u043e\u0440\u0430\u0451\u0442\u0433\u0430\u043d\u0434\u0430 \u0438\u043b\u043e\u0432\u0430\u043d\u0438 \u0431\u043e\u0448\u049b\u0430\u0440\u043c\u0430\u043d\u0433.\n2) \u0418\u043b\u043e\u0432\u0430 \u045e\u0437 \u043c\u0430\u0441\u044a\u0443\u043b\u0438\u044f\u0442\u0438\u043d\u0433\u0438\u0437\u0434\u0430 \u0438\u0448\u043b\u0430\u0442\u0438\u043b\u0430\u0434\u0438 \u0432\u0430 \u04b3\u0435\u0447 \u049b\u0430\u043d\u0434\u0430\u0439 \u043a\u0430\u0444\u043e\u043b\u0430\u0442\u0441\u0438\u0437 \u0442\u0430\u049b\u0434\u0438\u043c \u044d\u0442\u0438\u043b\u0430\u0434\u0438.\n3) \u0418\u043b\u043e\u0432\u0430\u0434\u0430\u043d \u049b\u043e\u043d\u0443\u043d\u0433\u0430 \u0445\u0438\u043b\u043e\u0444 \u043c\u0430\u049b\u0441\u0430\u0434\u0434\u0430 \u0444\u043e\u0439\u0434\u0430\u043b\u0430\u043d\u0438\u0448\u0433\u0430 \u045e\u0437\u0438\u043d\u0433\u0438\u0437 \u0436\u0430\u0432\u043e\u0431\u0433\u0430\u0440\u0441\u0438\u0437."
                            : "\u041a\u0430\u0440\u0442\u0430 \u043a\u0430\u043c\u0435\u0440 \u043d\u0430 \u0434\u043e\u0440\u043e\u0433\u0435.\n\n\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0432\u044b \u0441\u043e\u0433\u043b\u0430\u0448\u0430\u0435\u0442\u0435\u0441\u044c:\n1) \u0412\u0441\u0435\u0433\u0434\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0442\u0435 \u043d\u0430 \u0434\u043e\u0440\u043e\u0433\u0443 \u0438 \u0441\u043e\u0431\u043b\u044e\u0434\u0430\u0439\u0442\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u0430 \u0434\u043e\u0440\u043e\u0436\u043d\u043e\u0433\u043e \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f, \u043d\u0435 \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u043c \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f.\n2) \u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u043f\u043e\u0434 \u0432\u0430\u0448\u0443 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0438 \u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0431\u0435\u0437 \u043a\u0430\u043a\u0438\u0445-\u043b\u0438\u0431\u043e \u0433\u0430\u0440\u0430\u043d\u0442\u0438\u0439.\n3) \u0412\u044b \u043d\u0435\u0441\u0451\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0437\u0430 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0432 \u043f\u0440\u043e\u0442\u0438\u0432\u043e\u0437\u0430\u043a\u043e\u043d\u043d\u044b\u0445 \u0446\u0435\u043b\u044f\u0445.")
                    .setCancelable(false)
                    .setPositiveButton(isUzbek
                            ? "\u0422\u0443\u0448\u0443\u043d\u0430\u0440\u043b\u0438"
                            : "\u041f\u043e\u043d\u044f\u0442\u043d\u043e", new DialogChoiceListener(0, this))
                    .show();
        }
        // Kept so initMap, called just below, can hand it to MapView.onCreate.
        savedState = savedInstanceState;
        packView = findViewById(R.id.pack);
        packLabel = findViewById(R.id.pack_label);
        packProgress = findViewById(R.id.pack_progress);
        findViewById(R.id.pack_retry).setOnClickListener(new DriveActivityClickListener(this, 23));
        // With an installed pack, the map uses local tiles, and a background update starts once
        // per process, guarded by the static updateStarted flag. Without a pack, the map starts on
        // remote tiles and the pack download begins.
        MapPackManager.promoteNextPack(this);
        if (MapPackManager.getInstalledVersion(this) != null) {
            initMap(true);
            Context applicationContext = getApplicationContext();
            if (!MapPackManager.updateStarted) {
                MapPackManager.updateStarted = true;
                new Thread(new MapUpdateTask(0, applicationContext), "map-update").start();
            }
        } else {
            initMap(false);
            startMapPackDownload();
        }
        // If parsing fails, the list keeps its previous contents and the "points" status is shown.
        ArrayList points = cameraPoints;
        try {
            ArrayList parsed = parsePoints(readAssetOrFile("points.json"));
            points.clear();
            points.addAll(parsed);
        } catch (Exception ignored) {
            showStatus("points");
        }
        voicePlayer = new VoicePlayer(this);
        voicePlayer.onIdle = new DriveTask(this, 1);
        approachAlert = new ApproachAlert(this);

        // The rotation-vector sensor feeds onSensorChanged at game rate; on devices without it,
        // the heading comes from fixes only.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        // Request code 1 is the one onRequestPermissionsResult checks. When permission is already
        // granted, updates start at once.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            startLocationUpdates();
        }
    }

    @Override
    public final void onDestroy() {
        // Tears down in order: the back callback, the shared flags, the location and sensor
        // listeners, audio focus and sounds, and finally the map.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            BackInvokedCallback callback = backCallback;
            if (callback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
                backCallback = null;
            }
        }
        // isDestroyed is volatile, so other threads see this write.
        isDestroyed = true;
        frameScheduled = false;
        stopLocationUpdates();
        if (sensorManager != null) sensorManager.unregisterListener(this);
        VoicePlayer player = voicePlayer;
        if (player != null) {
            player.stop();
            AudioManager manager = player.audioManager;
            // On API 26+, voice focus is released with the same request object when one was built;
            // otherwise it goes through the legacy call.
            if (sdk >= 26) {
                AudioFocusRequest request = player.focusRequest;
                if (request != null) {
                    AudioFocusCompat.abandonFocus(manager, request);
                } else {
                    manager.abandonAudioFocus(null);
                }
            } else {
                manager.abandonAudioFocus(null);
            }
        }
        if (approachAlert != null) {
            approachAlert.stop();
            // The sound pool is released right after stop().
            approachAlert.soundPool.release();
        }
        MapView mapLocal = mapView;
        if (mapLocal != null) {
            mapLocal.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Fixes without an accuracy value, or with accuracy worse than 35 m, are dropped before
        // any state changes.
        if (!location.hasAccuracy() || location.getAccuracy() > 35.0F) return;
        boolean isGps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        long time = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
        // Network fixes are ignored within 5 s of the last GPS fix time, so a coarse fix cannot
        // pull the position back while GPS is live.
        if (!isGps && time - lastGpsTime < 5000L) return;
        Location previous = previousLocation;
        if (previous != null) {
            float dt = (time - previous.getTime()) / 1000.0F;
            if (dt < 0.0F) dt = 0.0F;
            float jump = previous.distanceTo(location);
            // Rejects jumps of more than 40 m within 8 s at over 55 m/s. A jump of 100 m after 1 s
            // is 100 m/s and is dropped; 50 m after 2 s is 25 m/s and is kept. dt is floored at
            // 0.3 s to avoid dividing by zero, and a dropped fix does not become previousLocation.
            if (dt < 8.0F && jump > 40.0F && jump / Math.max(dt, 0.3F) > 55.0F) return;
        }
        // Speed is converted to km/h, and anything under 1 km/h reads as 0.
        float speed = location.hasSpeed() ? location.getSpeed() * 3.6F : 0.0F;
        if (speed < 1.0F) speed = 0.0F;
        speedKmh = speed;
        statusText.setVisibility(View.GONE);
        speedText.setText(String.valueOf(Math.round(speed)));

        float bearing = Float.NaN;
        // The receiver's bearing is used only from 16 km/h upward and, where bearing accuracy is
        // reported, only when it is 30 degrees or better.
        if (speed >= 16.0F && location.hasBearing()
                && (Build.VERSION.SDK_INT < 26 || !location.hasBearingAccuracy()
                || location.getBearingAccuracyDegrees() <= 30.0F)) {
            bearing = location.getBearing();
        }
        Location anchor = bearingLocation;
        // The anchor is reset when there is none, when speed is below 8 km/h, or when it is more
        // than 8 s old. Otherwise, after 15 m of travel the anchor supplies a bearing if the
        // receiver gave none, and then moves to this fix.
        if (anchor == null || speed < 8.0F
                || Math.abs(location.getTime() - anchor.getTime()) > 8000L) {
            bearingLocation = location;
        } else if (anchor.distanceTo(location) >= 15.0F) {
            if (Float.isNaN(bearing)) bearing = anchor.bearingTo(location);
            bearingLocation = location;
        }

        if (!Float.isNaN(bearing)) {
            // The first bearing sets both the heading and the turn reference outright.
            if (Float.isNaN(smoothedBearing)) {
                smoothedBearing = bearing;
                referenceBearing = bearing;
                bearingDrift = 0.0F;
            } else {
                if (Float.isNaN(referenceBearing)) {
                    referenceBearing = bearing;
                    bearingDrift = 0.0F;
                } else {
                    // Between 8 and 35 degrees from the reference, the reference stays put, so a
                    // slow curve keeps adding up until it counts as a turn.
                    float turnDiff = wrapAngle180(bearing - referenceBearing);
                    if (Math.abs(turnDiff) < 8.0F) {
                        referenceBearing = bearing;
                        bearingDrift = 0.0F;
                    } else if (Math.abs(turnDiff) >= 35.0F) {
                        // Сравниваем поворот по GPS с поворотом, накопленным датчиком
                        if (!turnLocked && Math.abs(bearingDrift) >= 20.0F) {
                            // matchingTurns counts turns where sensor drift and GPS turn share a
                            // sign; mismatchedTurns counts those where they differ. Two or more mismatches
                            // that outnumber the matches set turnLocked and zero bearingOffset,
                            // which stops sensor correction. Nothing in this class clears
                            // turnLocked.
                            if (Math.signum(bearingDrift) == Math.signum(turnDiff)) {
                                matchingTurns = matchingTurns + 1;
                            } else {
                                mismatchedTurns = mismatchedTurns + 1;
                            }
                            if (mismatchedTurns >= 2 && mismatchedTurns > matchingTurns) {
                                turnLocked = true;
                                bearingOffset = 0.0F;
                            }
                        }
                        referenceBearing = bearing;
                        bearingDrift = 0.0F;
                    }
                }
                float diff = wrapAngle180(bearing - smoothedBearing);
                float absDiff = Math.abs(diff);
                // A change of 60 degrees or more is taken only after four such fixes in a row, so
                // a single bad bearing cannot flip the arrow.
                if (absDiff >= 60.0F) {
                    bearingStreak = bearingStreak + 1;
                    if (bearingStreak >= 4) {
                        bearingStreak = 0;
                        smoothedBearing = bearing;
                    }
                } else {
                    bearingStreak = 0;
                    long sinceTurn = SystemClock.uptimeMillis() - lastTurnTime;
                    float alpha;
                    // The blend factor is 0.4 for a large turn at speed well after any sensor
                    // turn, 0.1 within 700 ms of a sensor turn, and otherwise 0.22 from 22 km/h or
                    // 0.16 below. At 30 km/h, 2 s after a turn, a heading of 90 and a bearing of
                    // 120 give 90 + 30 * 0.22 = 96.6.
                    if (speed >= 18.0F && absDiff >= 50.0F && sinceTurn > 1200L) alpha = 0.4F;
                    else if (sinceTurn < 700L) alpha = 0.1F;
                    else alpha = speed >= 22.0F ? 0.22F : 0.16F;
                    smoothedBearing = wrapAngle360(diff * alpha + smoothedBearing);
                }
            }
        }

        currentLat = location.getLatitude();
        currentLng = location.getLongitude();
        speedMps = speed / 3.6F;
        lastFixElapsed = SystemClock.elapsedRealtime();

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Moving 0.2 degrees or more from the stored sun place saves the new place and, in auto
        // mode, re-evaluates the theme.
        if (!(Math.abs(lat - sunLat) < 0.2) || !(Math.abs(lng - sunLng) < 0.2)) {
            sunLat = lat;
            sunLng = lng;
            getSharedPreferences("xarita", MODE_PRIVATE).edit()
                    .putLong("sun_lat", Double.doubleToLongBits(lat))
                    .putLong("sun_lng", Double.doubleToLongBits(lng)).apply();
            if ("auto".equals(themeMode)) updateTheme();
        }

        // Only the first fix seeds the camera position; later fixes update just currentLat and
        // currentLng here.
        if (!hasPosition) {
            cameraLat = currentLat;
            cameraLng = currentLng;
            hasPosition = true;
        }
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsTime = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
        }
        previousLocation = location;

        // Driving requires 8 km/h and a known heading; it gates the voice clips, the beeps and the
        // arrow's hot state.
        boolean driving = speed >= 8.0F && !Float.isNaN(smoothedBearing);

        ArrayList candidates = new ArrayList<>();
        ArrayList cams = cameraPoints;
        int camsSize = cams.size();
        int camIdx = 0;
        while (camIdx < camsSize) {
            Object camObj = cams.get(camIdx);
            camIdx = camIdx + 1;
            RoadCameraInfo camera = (RoadCameraInfo) camObj;
            // enabled records that some listed kind is switched on, and disabledExists that some
            // known kind is switched off. A camera listing only unknown kinds stays in.
            boolean enabled = false;
            boolean disabledExists = false;
            ArrayList entries = camera.kinds;
            int entIdx = 0;
            int entSize = entries.size();
            while (entIdx < entSize) {
                Object valObj = entries.get(entIdx);
                entIdx = entIdx + 1;
                String val = (String) valObj;
                int kindIdx = 0;
                // Finds the kind's index in kindKeys; unknown kinds are skipped and count neither
                // way.
                while (kindIdx < kindKeys.length && !kindKeys[kindIdx].equals(val)) {
                    kindIdx = kindIdx + 1;
                }
                if (kindIdx >= kindKeys.length) continue;
                if (kindEnabled[kindIdx]) {
                    enabled = true;
                    break;
                }
                disabledExists = true;
            }
            // Точка скрыта, только если все её известные виды выключены
            if (!enabled && disabledExists) continue;

            float distance = location.distanceTo(camera.location);
            // The camera just passed stays out while it is within 180 m, so it does not come back
            // as a target behind the car.
            if (pointKey(camera).equals(lastNotifiedKey) && distance < 180.0F) continue;
            float bearingTo = location.bearingTo(camera.location);
            if (!Float.isNaN(smoothedBearing)) {
                // When a heading exists, keeps cameras within 80 degrees of it whose sideways
                // offset, sin(angle) times distance, is at most 45 m, or 60 m in highway mode. A
                // camera 300 m away and 10 degrees off has an offset of about 52 m, so it is
                // dropped in the city but kept on the highway. Without a heading, every enabled
                // camera qualifies.
                float absDiff = Math.abs(wrapAngle180(bearingTo - smoothedBearing));
                if (absDiff > 80.0F
                        || !((float) Math.sin(Math.toRadians(absDiff)) * distance <= (highwayMode ? 60.0F : 45.0F))) {
                    continue;
                }
            }
            candidates.add(new AlertHit(camera, distance));
        }
        // WeightComparator orders the candidates, and only the first four go on.
        candidates.sort(new WeightComparator());
        ArrayList active = new ArrayList<>();
        int activeIdx = 0;
        while (activeIdx < candidates.size() && activeIdx < 4) {
            active.add((AlertHit) candidates.get(activeIdx));
            activeIdx = activeIdx + 1;
        }

        ArrayList relevant = new ArrayList<>();
        int relIdx = 0;
        int relSize = active.size();
        while (relIdx < relSize) {
            Object hitObj = active.get(relIdx);
            relIdx = relIdx + 1;
            AlertHit hit = (AlertHit) hitObj;
            float distance = hit.distance;
            RoadCameraInfo camera = hit.camera;
            boolean isKamar = false;
            if (!camera.isRadar) {
                if ("kamar".equals(camera.cameraKind)) {
                    isKamar = true;
                } else {
                    ArrayList entries = camera.kinds;
                    int entSize = entries.size();
                    for (int entIdx = 0; entIdx < entSize; entIdx++) {
                        if ("kamar".equals((String) entries.get(entIdx))) {
                            isKamar = true;
                            break;
                        }
                    }
                }
            }
            // Alert ranges: kamar 300 m; on the highway, 1000 m for radars and 600 m otherwise;
            // stationary 200 m; other non-radar kinds except qarshi 250 m; radars and qarshi 400
            // m.
            float maxAlert;
            if (isKamar) {
                maxAlert = 300.0F;
            } else if (highwayMode) {
                maxAlert = camera.isRadar ? 1000.0F : 600.0F;
            } else if (camera.stationary) {
                maxAlert = 200.0F;
            } else if (!camera.isRadar && !"qarshi".equals(camera.cameraKind)) {
                maxAlert = 250.0F;
            } else {
                maxAlert = 400.0F;
            }
            if (distance <= maxAlert) relevant.add(hit);
        }

        // The first relevant hit in comparator order becomes the target.
        AlertHit target = relevant.isEmpty() ? null : (AlertHit) relevant.get(0);

        // Пропускаем уже проеханные точки
        while (target != null) {
            RoadCameraInfo targetCamera = target.camera;
            float targetDistance = target.distance;
            String targetKey = pointKey(targetCamera);

            // A target within 40 m (radars) or 60 m (others) counts as passed: it is stored in
            // lastNotifiedKey and the next relevant hit is tried.
            boolean passed = targetDistance <= (target.camera.isRadar ? 40.0F : 60.0F);

            if (passed) {
                lastNotifiedKey = targetKey;
                lastAlertKey = "";
                lastAlertDistance = Float.MAX_VALUE;
            } else {
                // A new target restarts the tracked minimum; for the same target, only the
                // smallest distance seen so far is kept.
                if (!targetKey.equals(lastAlertKey)) {
                    lastAlertKey = targetKey;
                    lastAlertDistance = targetDistance;
                } else if (targetDistance < lastAlertDistance) {
                    lastAlertDistance = targetDistance;
                }
                break;
            }

            relevant.remove(0);
            if (relevant.isEmpty()) target = null;
            else target = (AlertHit) relevant.get(0);
        }

        if (followMode) arrow.setVisibility(View.VISIBLE);
        // The arrow is made visible only in follow mode, and its angle is reset to 0 on each fix.
        arrow.setAngle(0.0F);

        if (target == null) {
            arrow.setHot(false);
            hotLat = 0.0;
            hotLng = 0.0;
            hotCard.setVisibility(View.GONE);
            lastAlertKey = "";
            lastAlertDistance = Float.MAX_VALUE;
        } else {
            RoadCameraInfo targetCamera = target.camera;
            hotLat = targetCamera.latitude;
            hotLng = targetCamera.longitude;
            arrow.setHot(driving);
            hotCard.setVisibility(View.VISIBLE);
            float shownDistance = target.distance;
            // Не даём показанному расстоянию скакать вверх
            if (pointKey(target.camera).equals(lastAlertKey)
                    && shownDistance < 25.0F + lastAlertDistance) {
                shownDistance = lastAlertDistance;
            }
            distanceText.setText(formatDistance(shownDistance));
            nameText.setText(target.camera.getLabel());
            // target is relevant's first element here, so skip is 1. The upcoming list holds the
            // other relevant hits, one per line, with distance, label and the limit when one is
            // set.
            int skip = !relevant.isEmpty() ? 1 : 0;
            String upcomingValue;
            if (relevant.size() > skip) {
                ArrayList following = new ArrayList<>(relevant.subList(skip, relevant.size()));
                StringBuilder upcoming = new StringBuilder();
                int followIdx = 0;
                int followSize = following.size();
                while (followIdx < followSize) {
                    Object followObj = following.get(followIdx);
                    followIdx = followIdx + 1;
                    AlertHit next = (AlertHit) followObj;
                    if (upcoming.length() > 0) upcoming.append('\n');
                    String limit = next.camera.speedLimit > 0 ? "  " + next.camera.speedLimit : "";
                    upcoming.append(formatDistance(next.distance)).append("   ")
                            .append(next.camera.getLabel()).append(limit);
                }
                upcomingValue = upcoming.toString();
            } else {
                upcomingValue = "";
            }
            upcomingText.setText(upcomingValue);
            upcomingText.setVisibility(upcomingText.getText().length() == 0
                    ? View.GONE : View.VISIBLE);
            if (driving) {
                String key = pointKey(target.camera);
                // Each camera is announced once per pass. Its key is recorded even when sound is
                // off or the camera is closer than 40 m, so no late clip plays for it.
                if (!announcedKeys.contains(key)) {
                    announcedKeys.add(key);
                    if (!isMuted && voicePlayer != null) {
                        float targetDistance = target.distance;
                        if (!(targetDistance < 40.0F)) {
                            // Rounds to the nearest 50 m within 50 to 1000. For example, 437 m
                            // gives 8.74, which rounds to 9 and becomes 450.
                            int roundedDistance = Math.round(targetDistance / 50.0F) * 50;
                            if (roundedDistance < 50) roundedDistance = 50;
                            if (roundedDistance > 1000) roundedDistance = 1000;
                            RoadCameraInfo info = target.camera;
                            // Clip prefix: radar variants by radarSide, then the kind names, and
                            // "kamera" for any other kind except qarshi.
                            String prefix = "qarshi";
                            if (info.isRadar) {
                                prefix = "ort".equals(info.radarSide) ? "radar_ort"
                                        : "oldin".equals(info.radarSide) ? "radar_oldin" : "radar";
                            } else if ("qizil".equals(info.cameraKind)) {
                                prefix = "qizil";
                            } else if ("kamar".equals(info.cameraKind)) {
                                prefix = "kamar";
                            } else if ("polosa".equals(info.cameraKind)) {
                                prefix = "polosa";
                            } else if (info.stationary || "toxta".equals(info.cameraKind)) {
                                prefix = "toxta";
                            } else if (!"qarshi".equals(info.cameraKind)) {
                                prefix = "kamera";
                            }
                            // The clip name is prefix_distance, for example radar_450.
                            String[] clips = {prefix + "_" + roundedDistance};
                            VoicePlayer player = voicePlayer;
                            AudioManager manager = player.audioManager;
                            // Any current clip is stopped, so the new one starts right after audio
                            // focus is requested with the voice attributes.
                            player.stop();
                            player.queue.add(clips[0]);
                            if (Build.VERSION.SDK_INT >= 26) {
                                AudioFocusCompat.requestFocus(manager, player.focusRequest =
                                        AudioFocusCompat.newFocusRequestBuilder().setAudioAttributes(player.voiceAttrs).build());
                            } else {
                                manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                            }
                            player.playNext();
                        }
                    }
                }
            }
        }
        // Called on every accepted fix, including when there is no target, which stops the beeps.
        handleAlert(target, driving);

        // lastLocation holds only fixes that passed all the filters above.
        lastLocation = location;
        ArrayList announced = announcedKeys;
        // Walks backwards so removals do not shift entries not yet visited. A key is dropped once
        // its camera is more than 1300 m away, and lastNotifiedKey is cleared along with it.
        for (int announcedIdx = announced.size() - 1; announcedIdx >= 0; announcedIdx--) {
            String key = (String) announced.get(announcedIdx);
            ArrayList camsSnapshot = cameraPoints;
            int camsSnapshotSize = camsSnapshot.size();
            int camIndex = 0;
            while (camIndex < camsSnapshotSize) {
                Object cameraObj = camsSnapshot.get(camIndex);
                camIndex = camIndex + 1;
                RoadCameraInfo snapshotCamera = (RoadCameraInfo) cameraObj;
                if (!pointKey(snapshotCamera).equals(key)) {
                    continue;
                }
                if (location.distanceTo(snapshotCamera.location) > 1300.0F) {
                    announced.remove(announcedIdx);
                    if (key.equals(lastNotifiedKey)) lastNotifiedKey = "";
                }
                break;
            }
        }

        // Publishes the target to the map and requests a frame, subject to updateHotSpot's own
        // guards.
        updateHotSpot();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the MapView.
        MapView mapLocal = mapView;
        if (mapLocal != null) {
            mapLocal.onLowMemory();
        }
    }

    @Override
    public final void onPause() {
        // Stops the clock tick posted in onResume and lets scheduleFrame post again after the
        // resume. State 3 makes updateHotSpot do nothing.
        View clock = findViewById(R.id.theme_auto);
        if (clock != null) clock.removeCallbacks(clockTick);
        frameScheduled = false;
        MapView mapLocal = mapView;
        if (mapLocal != null) mapLocal.onPause();
        lifecycleState = 3;
        super.onPause();
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Any provider turning off shows the GPS-off status.
        showStatus("gps_off");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults) {
        // Checks only request 1 and only its first result, fine location, which was listed first.
        // A denial shows the no-location status.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else if (requestCode == 1) {
            showStatus("no_loc");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // State 2 is recorded after super so that initMap and updateHotSpot see the activity as
        // resumed.
        lifecycleState = 2;
        MapView mapLocal = mapView;
        if (mapLocal != null) {
            mapLocal.onResume();
        }
        // Coming back to the screen puts the map back into follow mode; if it was already
        // following and has a position, only a frame is requested.
        if (!followMode) {
            resumeFollow();
        } else if (hasPosition) {
            scheduleFrame();
        }
        startLocationUpdates();

        long nowElapsed = SystemClock.elapsedRealtime();
        long lastCheck = lastCacheCheck;
        // The background refresh runs on the first resume and after that at most once per 10
        // minutes (600,000 ms) of elapsed time.
        if (lastCheck == 0L || nowElapsed - lastCheck >= 600000L) {
            lastCacheCheck = nowElapsed;
            new Thread(new DriveTask(this, 0)).start();
        }
        View clock = findViewById(R.id.theme_auto);
        if (clock != null) {
            // The clock tick is removed before it is posted, so only one copy waits in the
            // theme_auto view's queue.
            clock.removeCallbacks(clockTick);
            clock.post(clockTick);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The MapView saves its own state into the same bundle.
        super.onSaveInstanceState(outState);
        MapView mapLocal = mapView;
        if (mapLocal != null) mapLocal.onSaveInstanceState(outState);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Turns the rotation vector into a matrix, picks the most horizontal device axis, and
        // takes that axis's compass direction as sensorBearing.
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        float[] values = event.values;
        float[] matrix = rotationMatrix;
        SensorManager.getRotationMatrixFromVector(matrix, values);
        int selected = lastAxis;
        float previousScore = selected >= 0 ? axisScore(selected) : -1.0F;
        float bestScore = -1.0F;
        int bestAxis = 0;
        for (int axis = 0; axis < 6; axis++) {
            float score = axisScore(axis);
            if (score > bestScore) {
                bestAxis = axis;
                bestScore = score;
            }
        }
        // Держимся за текущую ось, пока новая не станет заметно лучше
        boolean keepCurrent = selected >= 0 && previousScore >= 0.22F && bestScore < 1.7F * previousScore;
        if (keepCurrent) {
            bestAxis = selected;
        }
        // If even the chosen axis scores under 0.22, it points nearly straight up or down and its
        // direction is unreliable, so the chain of steps is broken.
        if ((keepCurrent ? previousScore : bestScore) < 0.22F) {
            lastSensorBearing = Float.NaN;
            return;
        }
        // Switching axes breaks the chain, so the jump between two axes is not taken as a turn.
        if (bestAxis != selected) {
            lastAxis = bestAxis;
            lastSensorBearing = Float.NaN;
        }
        int sign = bestAxis >= 3 ? -1 : 1;
        int idx = bestAxis % 3;
        // atan2 of the east part over the north part gives the axis's compass direction, which is
        // then shifted into 0..360.
        float angle = (float) Math.toDegrees(Math.atan2(matrix[idx] * sign, sign * matrix[idx + 3]));
        sensorBearing = angle < 0.0F ? angle + 360.0F : angle;
        // Corrections apply only at 8 km/h or more with a known heading, only while no turn lock
        // is set, and only for steps of 25 degrees or less.
        if (!turnLocked && speedKmh >= 8.0F && !Float.isNaN(smoothedBearing)
                && !Float.isNaN(lastSensorBearing)) {
            float diff = wrapAngle180(sensorBearing - lastSensorBearing);
            if (Math.abs(diff) <= 25.0F) {
                // bearingOffset blends 45% of this step with 55% of the previous offset. A 2
                // degree step from an offset of 0 gives 0.9, which is added to the heading and to
                // bearingDrift and, being at least 0.8, also stamps lastTurnTime.
                bearingOffset = diff * 0.45F + bearingOffset * 0.55F;
                if (Math.abs(bearingOffset) >= 0.05F) {
                    smoothedBearing = wrapAngle360(smoothedBearing + bearingOffset);
                    bearingDrift = bearingDrift + bearingOffset;
                    if (Math.abs(bearingOffset) >= 0.8F) {
                        lastTurnTime = SystemClock.uptimeMillis();
                    }
                }
            }
        }
        // Stored even when no correction was applied, so the next event measures its step from
        // here.
        lastSensorBearing = sensorBearing;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // onStop unregistered the rotation sensor; onCreate registers it the first time.
        if (lifecycleState == 4 && sensorManager != null) {
            Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotationSensor != null) {
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        // State 1 is set before the MapView call, so initMap sees a started activity.
        lifecycleState = 1;
        MapView mapLocal = mapView;
        if (mapLocal != null) {
            mapLocal.onStart();
        }
    }

    @Override
    public final void onStop() {
        // Stops location, sound and the sensor while the screen is not visible; onStart and
        // onResume restart them.
        stopLocationUpdates();
        if (sensorManager != null) sensorManager.unregisterListener(this);
        MapView mapLocal = mapView;
        if (mapLocal != null) mapLocal.onStop();
        lifecycleState = 4;
        super.onStop();
    }

    /**
     * Creates the MapView only once. If the local archive cannot be opened, tiles fall back to
     * remote, and readAssetText then leaves the remote URL in the style.
     */
    public final void initMap(boolean local) {
        if (mapCreated) return;
        mapCreated = true;
        localTiles = local;
        if (local) {
            try {
                MapPackManager.openArchive(this);
            } catch (Exception e) {
                localTiles = false;
            }
        }
        Bundle bundle = savedState;
        mapView = findViewById(R.id.map);
        mapView.onCreate(bundle);
        mapView.getMapAsync(new MapReadyCallback(this));
        // Replays onStart for states 1 to 3 and onResume for state 2, so a MapView created after
        // those callbacks catches up.
        int state = lifecycleState;
        if (state >= 1 && state < 4) {
            mapView.onStart();
        }
        if (lifecycleState == 2) {
            mapView.onResume();
        }
    }

    public final void updateElectricButtons() {
        // Returns early when either button is not bound yet.
        if (petrolButton == null || hybridButton == null) return;
        styleToggle(petrolButton, !electricMode);
        styleToggle(hybridButton, electricMode);
    }

    /**
     * Restyles one kind toggle and sets its on or off label in the current language.
     */
    public final void setKindState(int index, boolean enabled) {
        View button = findViewById(kindButtonIds[index]);
        TextView label = findViewById(kindLabelIds[index]);
        button.setBackground(makeRoundBackground(enabled ? -1649254 : -1514280));
        label.setText(enabled
                ? (isUzbek ? "\u0451\u049b\u0438\u043b\u0433\u0430\u043d" : "\u0432\u043a\u043b")
                : (isUzbek ? "\u045e\u0447\u0438\u049b" : "\u0432\u044b\u043a\u043b"));
        label.setTextColor(-15001068);
    }

    /**
     * Tint and icon colours swap between follow mode and free panning.
     */
    public final void updateFollowButton() {
        if (locateButton == null) return;
        locateButton.setBackgroundTintList(
                ColorStateList.valueOf(followMode ? -871230449 : -1583199));
        locateButton.setColorFilter(followMode ? -724504 : -15001068);
    }

    /**
     * "fail" shows the failure text and the matching button text; any other status shows the
     * percent and the other button text.
     */
    public final void updatePackStatus() {
        if (packLabel == null) return;
        TextView stopButton = findViewById(R.id.pack_retry);
        if ("fail".equals(packStatus)) {
            packLabel.setText(isUzbek
                    ? "\u042e\u043a\u043b\u0430\u043d\u043c\u0430\u0434\u0438"
                    : "\u041d\u0435 \u0432\u044b\u0448\u043b\u043e");
            stopButton.setText(isUzbek ? "\u049a\u0430\u0439\u0442\u0430" : "\u0415\u0449\u0451");
            return;
        }
        packLabel.setText((isUzbek
                ? "\u042e\u043a\u043b\u0430\u043d\u043c\u043e\u049b\u0434\u0430 "
                : "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 ") + packPercent + "%");
        stopButton.setText(isUzbek ? "\u0422\u045e\u0445\u0442\u0430\u0442\u0438\u0448" : "\u0421\u0442\u043e\u043f");
    }

    /**
     * Sets the menu item texts in the current language. refreshTexts calls it, and onCreate calls
     * it again once the menu views are bound.
     */
    public final void refreshMenuTexts() {
        ((TextView) findViewById(R.id.menu_settings_text)).setText(isUzbek
                ? "\u0421\u043e\u0437\u043b\u0430\u043c\u0430\u043b\u0430\u0440"
                : "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        ((TextView) findViewById(R.id.menu_rate)).setText(isUzbek
                ? "\u0418\u043b\u043e\u0432\u0430\u043d\u0438 \u0431\u0430\u04b3\u043e\u043b\u0430\u0448"
                : "\u041e\u0446\u0435\u043d\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435");
        ((TextView) findViewById(R.id.menu_share)).setText(isUzbek
                ? "\u0423\u043b\u0430\u0448\u0438\u0448"
                : "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f");
        ((TextView) findViewById(R.id.menu_report)).setText(isUzbek
                ? "\u0420\u0430\u0434\u0430\u0440 \u04b3\u0430\u049b\u0438\u0434\u0430 \u0445\u0430\u0431\u0430\u0440 \u0431\u0435\u0440\u0438\u0448"
                : "\u0421\u043e\u043e\u0431\u0449\u0438\u0442\u044c \u043e \u0440\u0430\u0434\u0430\u0440\u0435");
        ((TextView) findViewById(R.id.menu_sources)).setText(isUzbek
                ? "\u041c\u0430\u044a\u043b\u0443\u043c\u043e\u0442 \u043c\u0430\u043d\u0431\u0430\u043b\u0430\u0440\u0438"
                : "\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445");
        ((TextView) findViewById(R.id.menu_write)).setText(isUzbek
                ? "\u0418\u0448\u043b\u0430\u0431 \u0447\u0438\u049b\u0443\u0432\u0447\u0438\u0433\u0430 \u0451\u0437\u0438\u0448"
                : "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430\u043c");
        ((TextView) findViewById(R.id.menu_channel_title)).setText(isUzbek
                ? "\u042f\u043d\u0433\u0438\u043b\u0438\u043a\u043b\u0430\u0440 \u043a\u0430\u043d\u0430\u043b\u0438"
                : "\u041a\u0430\u043d\u0430\u043b \u043d\u043e\u0432\u043e\u0441\u0442\u0435\u0439");
        ((TextView) findViewById(R.id.menu_channel_text)).setText(isUzbek
                ? "\u042f\u043d\u0433\u0438 \u043d\u0443\u049b\u0442\u0430\u043b\u0430\u0440 \u0432\u0430 \u0438\u043b\u043e\u0432\u0430 \u044f\u043d\u0433\u0438\u043b\u0438\u043a\u043b\u0430\u0440\u0438"
                : "\u041d\u043e\u0432\u044b\u0435 \u0442\u043e\u0447\u043a\u0438 \u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f");
        ((TextView) findViewById(R.id.menu_chat_title)).setText(isUzbek
                ? "\u0421\u0430\u0432\u043e\u043b-\u0436\u0430\u0432\u043e\u0431 \u0433\u0443\u0440\u0443\u04b3\u0438"
                : "\u0413\u0440\u0443\u043f\u043f\u0430 \u0432\u043e\u043f\u0440\u043e\u0441\u043e\u0432 \u0438 \u043e\u0442\u0432\u0435\u0442\u043e\u0432");
        ((TextView) findViewById(R.id.menu_chat_text)).setText(isUzbek
                ? "\u0421\u0430\u0432\u043e\u043b\u0438\u043d\u0433\u0438\u0437\u043d\u0438 \u0451\u0437\u0438\u043d\u0433, \u0438\u043c\u043a\u043e\u043d \u049b\u0430\u0434\u0430\u0440 \u0436\u0430\u0432\u043e\u0431 \u0431\u0435\u0440\u0430\u043c\u0438\u0437"
                : "\u0417\u0430\u0434\u0430\u0439\u0442\u0435 \u0432\u043e\u043f\u0440\u043e\u0441 \u2014 \u043f\u043e\u0441\u0442\u0430\u0440\u0430\u0435\u043c\u0441\u044f \u043e\u0442\u0432\u0435\u0442\u0438\u0442\u044c");
    }

    /**
     * Highlights the active road mode and sets the description that matches it.
     */
    public final void updateHighwayLabels() {
        styleToggle(cityButton, !highwayMode);
        styleToggle(highwayButton, highwayMode);
        if (roadText != null) roadText.setText(highwayMode
                ? (isUzbek
                ? "\u0422\u0440\u0430\u0441\u0441\u0430. \u0422\u0435\u0437\u043b\u0438\u043a \u0432\u0430 \u043a\u0430\u043c\u0430\u0440 1000 \u043c. \u049a\u0438\u0437\u0438\u043b \u0447\u0438\u0440\u043e\u049b \u0432\u0430 \u0442\u045e\u0445\u0442\u0430\u0431 \u0442\u0443\u0440\u0438\u0448 \u0439\u045e\u049b."
                : "\u0422\u0440\u0430\u0441\u0441\u0430. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0438 \u0441\u0440\u0435\u0434\u043d\u044f\u044f 1000 \u043c. \u041a\u0440\u0430\u0441\u043d\u043e\u0433\u043e \u0441\u0432\u0435\u0442\u0430 \u0438 \u0441\u0442\u043e\u044f\u043d\u043a\u0438 \u043d\u0435\u0442.")
                : (isUzbek
                ? "\u0428\u0430\u04b3\u0430\u0440. \u0422\u0435\u0437\u043b\u0438\u043a 400 \u043c. \u049a\u0438\u0437\u0438\u043b \u0447\u0438\u0440\u043e\u049b \u0432\u0430 \u0442\u045e\u0445\u0442\u0430\u0431 \u0442\u0443\u0440\u0438\u0448 \u04b3\u0430\u043c \u043a\u0438\u0440\u0430\u0434\u0438."
                : "\u0413\u043e\u0440\u043e\u0434. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c 400 \u043c. \u041a\u0440\u0430\u0441\u043d\u044b\u0439 \u0441\u0432\u0435\u0442 \u0438 \u0441\u0442\u043e\u044f\u043d\u043a\u0430 \u0442\u043e\u0436\u0435."));
    }

    /**
     * The icon and the tint both follow isMuted.
     */
    public final void updateSoundIcon() {
        if (soundButton == null) return;
        soundButton.setImageResource(isMuted ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
        soundButton.setBackgroundTintList(
                ColorStateList.valueOf(isMuted ? -1583199 : -871230449));
    }

    /**
     * Selected and unselected toggles differ only in background colour.
     */
    public final void styleToggle(TextView view, boolean selected) {
        view.setBackground(makeRoundBackground(selected ? -1649254 : -1514280));
        view.setTextColor(-15001068);
    }

    /**
     * Rounded fill whose 18 dp corner radius is converted to pixels.
     */
    public final GradientDrawable makeRoundBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(getResources().getDisplayMetrics().density * 18.0F);
        return drawable;
    }

    /**
     * Sensor accuracy changes are not used.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Nothing happens here. Providers are registered only in startLocationUpdates, which runs
     * again after a stop and restart.
     */
    @Override
    public final void onProviderEnabled(String provider) {}
}
