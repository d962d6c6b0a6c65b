/*
 * Runs one drive-screen job chosen by mode; some jobs run on a background thread, others are
 * posted to the UI thread. Mode 0 downloads points and chargers data and posts the results to the
 * UI. Mode 2 downloads the map pack, then posts mode 3 on success or mode 4 on failure. Mode 3
 * switches to local tiles, mode 4 handles a failed download, mode 1 handles the current alert and
 * mode 5 resumes following. Any other mode shows the route_down status.
 */
package app.drive;

import android.view.View;

import java.util.ArrayList;

import org.maplibre.android.maps.Style;

import uz.xarita.DriveActivity;
import uz.xarita.R;

public final class DriveTask implements Runnable {
    public final int mode; public final DriveActivity activity;

    public DriveTask(DriveActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                boolean pointsChanged = activity.downloadIfChanged("https://data.example/points.json", "points.json", "points_lm");
                boolean chargersChanged = activity.downloadIfChanged("https://data.example/chargers.geojson", "chargers.geojson", "chargers_lm");
                // Nothing is read or posted unless at least one downloadIfChanged call returned
                // true; a result whose call returned false stays null.
                if (pointsChanged || chargersChanged) {
                    ArrayList points = null;
                    String chargers = null;
                    if (pointsChanged) {
                        // A parse failure leaves points null, so only the chargers text may be
                        // passed on.
                        try {
                            points = DriveActivity.parsePoints(activity.readAssetOrFile("points.json"));
                        } catch (Exception ignored) {
                        }
                    }
                    if (chargersChanged) chargers = activity.readAssetOrFile("chargers.geojson");
                    activity.runOnUiThread(new DataTask(activity, points, chargers, 15));
                }
                break;
            }

            case 1: {
                activity.handleAlert(activity.currentHit, activity.alertDriving);
                break;
            }

            case 2: {
                try {
                    MapPackManager.downloadPack(activity,
                            new DownloadProgressListener(activity),
                            new DownloadProgressListener(activity));
                    // Views may only change on the UI thread, so the outcome is posted there.
                    activity.runOnUiThread(new DriveTask(activity, 3));
                } catch (Exception e) {
                    activity.runOnUiThread(new DriveTask(activity, 4));
                }
                break;
            }

            case 3: {
                activity.packView.setVisibility(View.GONE);
                // was records whether local tiles were already in use before this switch.
                boolean was = activity.localTiles;
                activity.localTiles = true;
                // An archive that cannot be opened leaves the map on the tiles it had.
                try {
                    MapPackManager.openArchive(activity);
                } catch (Exception e) {
                    activity.localTiles = was;
                }
                // A map not yet on local tiles reloads its day or night style, and styleLoaded
                // stays false until StyleLoadedListener mode 0 runs. With no map created yet,
                // initMap(true) builds one.
                if (activity.map != null && !was) {
                    activity.styleLoaded = false;
                    activity.map.setStyle(new Style.Builder().fromJson(activity.readAssetText(activity.isNightStyle ? "style-night.json" : "style.json")),
                            new StyleLoadedListener(activity, 0));
                } else if (!activity.mapCreated) activity.initMap(true);
                break;
            }

            case 4: {
                // If the pack view was not dismissed and status is still load, it shows the
                // failure with a retry bound to DriveClickListener mode 1 and keeps the view up.
                // Otherwise it hides the view and starts the map without local tiles.
                if (!activity.isDestroyed && "load".equals(activity.packStatus)) {
                    activity.packStatus = "fail";
                    activity.updatePackStatus();
                    activity.findViewById(R.id.pack_retry).setOnClickListener(new DriveClickListener(activity, 1));
                    return;
                }
                activity.packView.setVisibility(View.GONE);
                if (!activity.mapCreated) activity.initMap(false);
                break;
            }

            case 5: {
                if (!activity.followMode) activity.resumeFollow();
                break;
            }

            default: {
                activity.showStatus("route_down");
            }
        }
    }
}
