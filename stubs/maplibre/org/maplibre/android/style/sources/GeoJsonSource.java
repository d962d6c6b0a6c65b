// Stand-in for the MapLibre class GeoJsonSource; keeps its features parsed with the real geojson library.
package org.maplibre.android.style.sources;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.gson.GeometryGeoJson;

public class GeoJsonSource extends Source {
    private List<Feature> features;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    /** A FeatureCollection, a Feature or a bare Geometry; anything else (e.g. "{}") gives no features. */
    public void setGeoJson(String json) {
        List<Feature> parsed;
        try {
            String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
            if (type.equals("FeatureCollection")) parsed = listOf(FeatureCollection.fromJson(json));
            else if (type.equals("Feature")) parsed = List.of(Feature.fromJson(json));
            else parsed = List.of(Feature.fromGeometry(GeometryGeoJson.fromJson(json)));
        } catch (RuntimeException e) {
            parsed = List.of();
        }
        features = parsed;
    }

    public void setGeoJson(Feature feature) {
        features = List.of(feature);
    }

    /** The source's features; the filter is not evaluated by this stand-in (tests pass null). */
    public List<Feature> querySourceFeatures(Expression filter) {
        return new ArrayList<>(features);
    }

    private static List<Feature> listOf(FeatureCollection fc) {
        return fc == null || fc.features() == null ? List.of() : List.copyOf(fc.features());
    }
}
