/*
 * Sets up the map once it is ready. It stores the map on the activity, hides the compass and logo,
 * and registers move, scale and long-click listeners. It then loads the day or night style from an
 * asset chosen by isNightStyle.
 */
package app.drive;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

import uz.xarita.DriveActivity;

/** Xarita tayyor bo'lganda sozlamalar, listener'lar va kun/tun uslubi o'rnatiladi. */
public final class MapReadyCallback implements OnMapReadyCallback {
    public final DriveActivity activity;

    public MapReadyCallback(DriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapReady(MapLibreMap map) {
        DriveActivity a = activity;
        // Stored first, because the listeners registered below and the frame loop read a.map.
        a.map = map;
        a.map.getUiSettings().setCompassEnabled(false);
        a.map.getUiSettings().setLogoEnabled(false);
        // Kuzatish rejimi, zoom va uzoq bosish uchun listener'lar
        a.map.addOnMoveListener(new MapMoveListener(a));
        a.map.addOnScaleListener(new MapScaleListener(a));
        a.map.addOnMapLongClickListener(new MapLongClickCallback(a));
        // The style is applied asynchronously, and StyleLoadedListener receives its completion.
        a.map.setStyle(
                new Style.Builder().fromJson(a.readAssetText(a.isNightStyle ? "style-night.json" : "style.json")),
                new StyleLoadedListener(a, 1));
    }
}
