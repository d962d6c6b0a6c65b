// Stand-in for the MapLibre class Projection.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.view.View;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/**
 * Web Mercator with 512-px tiles; the camera target sits at the view's centre. Bearing and tilt
 * are ignored.
 */
public class Projection {
    private final MapLibreMap map;
    private final View view;

    Projection(MapLibreMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c.zoom);
        double x = view.getWidth() / 2.0 + x(location.getLongitude(), ws) - x(c.target.getLongitude(), ws);
        double y = view.getHeight() / 2.0 + y(location.getLatitude(), ws) - y(c.target.getLatitude(), ws);
        return new PointF((float) x, (float) y);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c.zoom);
        double x = x(c.target.getLongitude(), ws) + point.x - view.getWidth() / 2.0;
        double y = y(c.target.getLatitude(), ws) + point.y - view.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / ws))));
        return new LatLng(lat, x / ws * 360 - 180);
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / worldSize(map.getCameraPosition().zoom);
    }

    /**
     * The world size here does not depend on screen density. MapLibre on Android scales its screen
     * pixels by the display's pixel ratio, so screen positions and metres per pixel differ on
     * dense screens.
     */
    private static double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom);
    }

    private static double x(double lng, double ws) {
        return (lng + 180) / 360 * ws;
    }

    private static double y(double lat, double ws) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * ws;
    }
}
