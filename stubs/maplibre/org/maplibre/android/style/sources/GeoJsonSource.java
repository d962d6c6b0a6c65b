// Stand-in for the MapLibre class GeoJsonSource; keeps its features parsed with the real geojson library.
package org.maplibre.android.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

    public void setGeoJson(FeatureCollection featureCollection) {
        features = listOf(featureCollection);
    }

    /** Filters support "get", "literal", "==", "!=" and "case". */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature f : features) {
            if (filter == null || Boolean.TRUE.equals(eval(filter.toArray(), f))) result.add(f);
        }
        return result;
    }

    private static List<Feature> listOf(FeatureCollection fc) {
        return fc == null || fc.features() == null ? List.of() : List.copyOf(fc.features());
    }

    private static Object eval(Object e, Feature f) {
        if (!(e instanceof Object[] a)) return e;
        switch ((String) a[0]) {
            case "literal":
                return a[1];
            case "get":
                JsonElement v = f.properties() == null ? null : f.properties().get((String) a[1]);
                if (!(v instanceof JsonPrimitive p)) return null;
                return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
            case "==":
                return same(eval(a[1], f), eval(a[2], f));
            case "!=":
                return !same(eval(a[1], f), eval(a[2], f));
            case "case":
                for (int i = 1; i + 1 < a.length; i += 2) {
                    if (Boolean.TRUE.equals(eval(a[i], f))) return eval(a[i + 1], f);
                }
                return eval(a[a.length - 1], f);
            default:
                throw new IllegalArgumentException("Unsupported expression: " + a[0]);
        }
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof Number n && y instanceof Number m) return n.doubleValue() == m.doubleValue();
        return Objects.equals(x, y);
    }
}
