/*
 * Runs the follow-mode camera once per display frame. Mode 0 predicts the vehicle position from
 * the last fix, snaps it to a nearby rendered road every 160 ms, eases the camera toward it and
 * reposts a.frameCallback. Any other mode simply runs target as a Runnable. All loop state lives
 * in DriveActivity fields (snapped point, heading, camera values, timestamps), and the gesture
 * listeners change followMode and scaling. The loop stops only by returning without reposting.
 */
package app.drive;

import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.SystemClock;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.Point;

import uz.xarita.DriveActivity;

/** Kadr qayta chaqiruvi: 0-rejimda kamerani kuzatish va yo'lga tushirish, aks holda Runnable'ni ishga tushiradi. */
public final class DriveFrameCallback implements Choreographer.FrameCallback {
    /**
     * Only 0 selects the camera loop; every other value selects the plain Runnable path.
     */
    public final int mode;
    /**
     * Must be a DriveActivity when mode is 0 and a Runnable otherwise, or the cast in doFrame
     * throws ClassCastException.
     */
    public final Object target;

    public DriveFrameCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (mode) {
            case 0:
                DriveActivity a = (DriveActivity) target;
                // A cleared frameScheduled means the loop was cancelled; returning without
                // reposting ends it.
                if (!a.frameScheduled) return;
                // Without follow mode, a map, a loaded style or a position there is nothing to
                // track, so the loop ends and records that it is no longer scheduled.
                if (!a.followMode || a.map == null || !a.styleLoaded || !a.hasPosition) {
                    a.frameScheduled = false;
                    return;
                }
                // During a pinch only the zoom is clamped and the loop keeps ticking without
                // moving the camera. frameStart is not updated, so the first frame after the pinch
                // is limited by the 0.05 s cap.
                if (a.scaling) {
                    a.clampZoom();
                    Choreographer.getInstance().postFrameCallback(a.frameCallback);
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Seconds since the previous frame, capped so a stall of 300 ms moves the camera
                // as if only 50 ms had passed; a 60 Hz frame gives about 0.016.
                float frameDt = (now - a.frameStart) / 1000f;
                a.frameStart = now;
                if (frameDt > 0.05f) frameDt = 0.05f;
                // Time since the last GPS fix, kept between 0 and 1.4 s so a stale fix is not
                // extrapolated far; at 15 m/s the prediction runs ahead at most 21 m.
                float predictSec = (now - a.lastFixElapsed) / 1000f;
                if (predictSec < 0f) predictSec = 0f;
                if (predictSec > 1.4f) predictSec = 1.4f;

                float driveBearing;
                // Prefers the smoothed GPS bearing, then the current camera bearing, then 0
                // (north) when both are NaN.
                if (Float.isNaN(a.smoothedBearing)) {
                    driveBearing = !Float.isNaN(a.cameraBearing) ? a.cameraBearing : 0f;
                } else {
                    driveBearing = a.smoothedBearing;
                }
                // 1) Dead-reckoning bashorati
                double[] rawPred = DriveActivity.destinationPoint(
                        a.currentLat, a.currentLng, driveBearing, a.speedMps * predictSec);
                // These stay the camera target unless a snapped road point replaces them further
                // down.
                double predLat = rawPred[0], predLng = rawPred[1];

                // 2) Yo'lga tushirish (har 160 ms da)
                if (now - a.lastSnapQuery >= 160L) {
                    // The timestamp is set before the query, so a query that throws still waits a
                    // full interval before the next try.
                    a.lastSnapQuery = now;
                    double queryLat = rawPred[0], queryLng = rawPred[1];
                    if (a.map != null && a.styleLoaded) {
                        try {
                            PointF pt = a.map.getProjection().toScreenLocation(new LatLng(queryLat, queryLng));
                            double mpp = a.map.getProjection().getMetersPerPixelAtLatitude(queryLat);
                            if (pt != null && mpp > 0.05) {
                                // Radius in pixels for a 50 m search box; at 2 m per pixel rp is
                                // 25 px. Projections finer than 0.05 m per pixel are skipped.
                                float rp = (float) (50.0 / mpp);
                                RectF bx = new RectF(pt.x - rp, pt.y - rp, pt.x + rp, pt.y + rp);
                                List<Feature> feats = a.map.queryRenderedFeatures(bx, DriveActivity.roadClassLayers);
                                // The heading filters below apply only at 8 km/h or more and with
                                // a known bearing.
                                boolean moving = (a.speedMps * 3.6f >= 8f) && !Float.isNaN(driveBearing);
                                float hDiff = moving
                                        ? (Float.isNaN(a.heading)
                                            ? 0
                                            : Math.abs(DriveActivity.wrapAngle180(driveBearing - a.heading)))
                                        : 0;
                                // When the current road heading differs from driveBearing by 40 to
                                // 120 degrees, candidates are matched against the road heading
                                // instead.
                                float matchBearing = (moving && a.snapped && !Float.isNaN(a.heading) && hDiff > 40 && hDiff < 120) ? a.heading : driveBearing;
                                // Starts as the largest accepted score and drops to each better
                                // score found, so it ends as the best score.
                                double scoreLimit = moving ? 46 : 32;
                                double bestLat = 0, bestLng = 0; float bestLength = 0; float bestBearing = Float.NaN;
                                for (int i = 0; i < feats.size(); i++) {
                                    Feature ft = feats.get(i);
                                    String cls = ft.getStringProperty("class");
                                    // Service and track roads get an 18 m penalty, so a main road
                                    // 20 m away beats a service road 5 m away (20 < 23).
                                    int bonus = (cls != null && ("service".equals(cls) || "track".equals(cls))) ? 18 : 0;
                                    int oneway = 0;
                                    try {
                                        if (ft.hasProperty("oneway")) {
                                            Number onewayValue = ft.getNumberProperty("oneway");
                                            // Only the sign is kept: 1 means travel along the
                                            // geometry, -1 against it, and 0 two-way. A missing or
                                            // unreadable value leaves 0.
                                            if (onewayValue != null) { int value = onewayValue.intValue(); oneway = value > 0 ? 1 : (value < 0 ? -1 : 0); }
                                        }
                                    } catch (Exception ignore) { oneway = 0; }
                                    List<LineString> segs = new ArrayList<>();
                                    if (ft.geometry() instanceof LineString) segs.add((LineString) ft.geometry());
                                    else if (ft.geometry() instanceof MultiLineString)
                                        segs.addAll(((MultiLineString) ft.geometry()).lineStrings());
                                    for (int si = 0; si < segs.size(); si++) {
                                        List<Point> sp = segs.get(si).coordinates();
                                        for (int j = 1; j < sp.size(); j++) {
                                            Point pa = sp.get(j - 1), pb = sp.get(j);
                                            // Local flat projection in meters with the query point
                                            // at the origin: metres per degree of longitude at
                                            // this latitude, and per degree of latitude.
                                            double kx = 111320.0 * Math.cos(Math.toRadians(queryLat));
                                            double ky = 110540.0;
                                            double ax = (pa.longitude() - queryLng) * kx, ay = (pa.latitude() - queryLat) * ky;
                                            double bx2 = (pb.longitude() - queryLng) * kx, by2 = (pb.latitude() - queryLat) * ky;
                                            double vx = bx2 - ax, vy = by2 - ay;
                                            double ln2 = vx * vx + vy * vy;
                                            // t places the origin's foot point on the segment,
                                            // clamped to 0..1. Segments shorter than 0.5 m use
                                            // their first end. Example: a=(-10,5), b=(10,5) gives
                                            // v=(20,0), ln2=400, t=200/400=0.5, point (0,5), ddist
                                            // 5.
                                            double t = ln2 < 0.25 ? 0 : (-ax * vx - ay * vy) / ln2;
                                            if (t < 0) t = 0;
                                            if (t > 1) t = 1;
                                            double ppx = ax + vx * t, ppy = ay + vy * t;
                                            // atan2(vx, vy) gives a compass bearing measured
                                            // clockwise from north; a segment pointing east gives
                                            // 90.
                                            float segB = (float) Math.toDegrees(Math.atan2(vx, vy));
                                            if (segB < 0) segB += 360;
                                            double ddist = Math.hypot(ppx, ppy);
                                            double candLat, candLng; float candB; float candD;
                                            // Road points farther than 45 m from the query point
                                            // are never candidates.
                                            if (ddist > 45) continue;
                                            candLat = queryLat + ppy / ky; candLng = queryLng + ppx / kx;
                                            candB = segB;
                                            // Segment length in metres; it later decides whether
                                            // the segment is long enough for its bearing to be
                                            // adopted.
                                            candD = (float) Math.sqrt(ln2);
                                            // Reversed one-way roads are flipped so candB is the
                                            // legal travel direction.
                                            if (oneway < 0) candB = DriveActivity.wrapAngle360(candB + 180f);
                                            if (moving) {
                                                float dh = Math.abs(DriveActivity.wrapAngle180(candB - matchBearing));
                                                // A two-way road can be driven either way, so the
                                                // direction closer to matchBearing is kept and
                                                // candB becomes that direction.
                                                if (oneway == 0) {
                                                    float r180 = candB + 180f;
                                                    float dh2 = Math.abs(DriveActivity.wrapAngle180(r180 - matchBearing));
                                                    if (dh2 < dh) { dh = dh2; candB = DriveActivity.wrapAngle360(r180); }
                                                }
                                                // While moving, a candidate more than 60 degrees off
                                                // the matching bearing is dropped.
                                                if (dh > 60) continue;
                                            }
                                            double score = ddist + bonus;
                                            // Once snapped, a candidate on a road parallel to the
                                            // current heading but offset more than 8 m sideways is
                                            // rejected. A candidate within 22 m of the previous
                                            // snap gains a 14 m bonus.
                                            if (a.snapped && !Float.isNaN(a.heading)) {
                                                float[] fromSnap = new float[2];
                                                Location.distanceBetween(a.snappedLat, a.snappedLng, candLat, candLng, fromSnap);
                                                // Sideways offset from the previous snap: distance
                                                // times the sine of the angle between the bearing to
                                                // the candidate and the heading. For example, 20 m
                                                // at 30 degrees gives 10 m.
                                                float cross = Math.abs(fromSnap[0] * (float) Math.sin(Math.toRadians(DriveActivity.wrapAngle180(fromSnap[1] - a.heading))));
                                                if ((Math.abs(DriveActivity.wrapAngle180(candB - a.heading)) < 28
                                                        || Math.abs(DriveActivity.wrapAngle180(candB + 180f - a.heading)) < 28)
                                                        && cross > 8) continue;
                                                if (fromSnap[0] < 22) score -= 14;
                                            }
                                            // The strict comparison keeps the first candidate
                                            // found on a tie.
                                            if (score < scoreLimit) { scoreLimit = score; bestLat = candLat; bestLng = candLng; bestLength = candD; bestBearing = candB; }
                                        }
                                    }
                                }
                                // bestLat and bestLng stay 0 when no candidate beat the limit.
                                if (bestLat != 0 || bestLng != 0) {
                                    a.snapped = true;
                                    a.snappedLat = bestLat; a.snappedLng = bestLng;
                                    // A bearing is adopted only from segments of 8 m or more.
                                    // Shorter ones keep the previous heading, or take driveBearing
                                    // when there is none yet.
                                    if (bestLength >= 8f) a.heading = bestBearing;
                                    else if (Float.isNaN(a.heading)) a.heading = driveBearing;
                                    // An unsuccessful query keeps the snap for up to 2 s after
                                    // this time before dropping it.
                                    a.lastSnapTime = SystemClock.elapsedRealtime();
                                } else if (a.snapped && SystemClock.elapsedRealtime() - a.lastSnapTime > 2000)
                                    a.snapped = false;
                            }
                        } catch (Exception ignored) {}
                    }
                } else if (a.snapped) {
                    // Oraliq kadrlarda yo'ldagi nuqtani tezlik bo'yicha oldinga suramiz
                    float heldBearing = Float.isNaN(a.heading) ? driveBearing : a.heading;
                    // For example, 12 m/s over a 0.016 s frame advances the point about 0.19 m.
                    double[] adv = DriveActivity.destinationPoint(a.snappedLat, a.snappedLng, heldBearing, a.speedMps * frameDt);
                    a.snappedLat = adv[0]; a.snappedLng = adv[1];
                }
                if (a.snapped) {
                    predLat = a.snappedLat; predLng = a.snappedLng;
                    // At 8 km/h or more the camera turns with the road heading rather than the GPS
                    // bearing.
                    if (a.speedMps * 3.6f >= 8f && !Float.isNaN(a.heading)) driveBearing = a.heading;
                }

                // 3) Kamerani silliqlash (kadr tezligiga bog'liq bo'lmagan eksponensial silliqlash)
                float kpos = 1f - (float) Math.exp(-frameDt * 7.0f);
                // kpos = 1 - e^(-7·dt) closes the same share of the gap per second at any frame
                // rate; a 16 ms frame gives about 0.106.
                a.cameraLat += (predLat - a.cameraLat) * kpos;
                a.cameraLng += (predLng - a.cameraLng) * kpos;
                if (Float.isNaN(a.cameraBearing)) a.cameraBearing = driveBearing;
                else {
                    // The bearing change is taken from the wrapped difference, then scaled by kb
                    // and wrapped back into range.
                    float diff = DriveActivity.wrapAngle180(driveBearing - a.cameraBearing);
                    float kb = 1f - (float) Math.exp(-frameDt * 14.0f);  // ~70ms dagi burilish tezligi
                    a.cameraBearing = DriveActivity.wrapAngle360(a.cameraBearing + diff * kb);
                }
                // After a user zoom, zoomChanged keeps that zoom. Otherwise the zoom eases toward
                // 16.2 when moving or 15.2 when stopped, with a time constant of 0.4 s.
                if (!a.zoomChanged) {
                    boolean moving = a.speedMps * 3.6f >= 8f;
                    float targetZoom = moving ? 16.2f : 15.2f;
                    a.zoomLevel += (targetZoom - a.zoomLevel) * (1f - (float) Math.exp(-frameDt * 2.5f));
                }

                // 4) Kamera yangilanishi har 32 ms dan tez emas
                if (now - a.lastCameraUpdate >= 32L) {
                    // Smoothing still runs every frame, but the map is moved at most about 31
                    // times per second.
                    a.lastCameraUpdate = now;
                    // Tilt is 58 degrees in 3D mode and flat otherwise.
                    a.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(a.cameraLat, a.cameraLng))
                            .zoom(a.zoomLevel)
                            .bearing(a.cameraBearing)
                            .tilt(a.is3d ? 58.0 : 0.0)
                            .build()));
                }
                // Reposting here is what keeps the loop running on the next frame.
                Choreographer.getInstance().postFrameCallback(a.frameCallback);
                break;
            // Any mode other than 0 runs target once and does not repost.
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
