/*
 * On a long press, starts a route calculation on a new background thread from the last known
 * location to the pressed point. Without a location it shows the "gps_wait" status instead.
 */
package app.drive;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

import uz.xarita.DriveActivity;

/** Xaritada uzoq bosilganda joriy joydan shu nuqtagacha yo'l hisoblanadi. */
public final class MapLongClickCallback implements MapLibreMap.OnMapLongClickListener {
    public final DriveActivity activity;

    public MapLongClickCallback(DriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMapLongClick(LatLng point) {
        DriveActivity a = activity;
        if (a.lastLocation == null) {
            a.showStatus("gps_wait");
        } else {
            a.showStatus("routing");
            // The start coordinates are read here on the UI thread and handed to the worker, so it
            // never touches lastLocation.
            double sLat = a.lastLocation.getLatitude();
            double sLng = a.lastLocation.getLongitude();
            new Thread(new RouteFetchRunnable(a, sLat, sLng, point)).start();
        }
        // Returning true marks the long click as consumed.
        return true;
    }
}
