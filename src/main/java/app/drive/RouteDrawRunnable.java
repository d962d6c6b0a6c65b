/*
 * UI-thread step of a route request. Mode 9 draws the fetched route on the "route" source and
 * hides the "routing" status.
 */
package app.drive;

import android.view.View;

import app.routing.Route;

import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

import uz.xarita.DriveActivity;

public final class RouteDrawRunnable implements Runnable {
    public final DriveActivity activity; public final Route route; public final int mode;

    public RouteDrawRunnable(DriveActivity activity, Route route, int mode) { this.activity = activity; this.route = route; this.mode = mode; }

    @Override
    public void run() {
        if (activity.map != null && activity.map.getStyle() != null) {
            GeoJsonSource source = activity.map.getStyle().getSourceAs("route");
            if (source != null) source.setGeoJson(Feature.fromGeometry(route.line));
        }
        if ("routing".equals(activity.statusKey)) activity.statusText.setVisibility(View.GONE);
    }
}
