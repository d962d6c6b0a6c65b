/*
 * Runs on a worker thread. It fetches a route from the captured start coordinates to the
 * destination with RouteClient.fetchRoute. On success it posts a RouteDrawRunnable carrying the
 * result to the UI thread; on any exception it posts DriveTask(a, 6) instead.
 */
package app.drive;

import org.maplibre.android.geometry.LatLng;

import app.routing.Route;
import app.routing.RouteClient;
import uz.xarita.DriveActivity;

/** Fon oqimida yo'lni hisoblab, natijani UI'ga uzatadi. */
public final class RouteFetchRunnable implements Runnable {
    public final DriveActivity activity;
    /**
     * Start coordinates are copied at construction, so later location updates do not change this
     * request.
     */
    public final double latitude;
    public final double longitude;
    public final LatLng point;

    public RouteFetchRunnable(DriveActivity activity, double latitude, double longitude, LatLng point) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.point = point;
    }

    @Override
    public final void run() {
        DriveActivity a = activity;
        double sLat = latitude;
        double sLng = longitude;
        LatLng dest = point;
        try {
            final Route route = RouteClient.fetchRoute(sLat, sLng, dest.getLatitude(), dest.getLongitude());
            // Results go through runOnUiThread because Android views may be touched only on the UI
            // thread.
            a.runOnUiThread(new RouteDrawRunnable(a, route, 9));
        } catch (Exception e) {
            a.runOnUiThread(new DriveTask(a, 6));
        }
    }
}
