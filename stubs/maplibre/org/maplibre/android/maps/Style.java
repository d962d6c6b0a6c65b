// Stand-in for the MapLibre class Style: sources, layers and images kept by id, built from the style JSON.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.Source;

public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        String json;

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }
    }

    private final String json;
    final Map<String, Source> sources = new LinkedHashMap<>();
    final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    final boolean parsed;
    /** True once loaded, false again when a newer style replaces it. */
    boolean loaded;

    /** The JSON's own sources become plain (vector) sources; its layers keep their source, minzoom and visibility. */
    Style(String json) {
        this.json = json;
        boolean ok = true;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject srcs = root.optJSONObject("sources");
            for (Iterator<String> it = srcs == null ? null : srcs.keys(); it != null && it.hasNext(); ) {
                String id = it.next();
                // Each JSON source becomes a JsonSource whatever its type, so getSourceAs on a
                // geojson entry gives no GeoJsonSource and a caller's cast to one fails. MapLibre
                // hands back the source's own class.
                sources.put(id, new JsonSource(id));
            }
            JSONArray arr = root.optJSONArray("layers");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.getString("id");
                String source = o.optString("source", null);
                Layer layer = switch (o.optString("type")) {
                    case "line" -> new LineLayer(id, source);
                    case "circle" -> new CircleLayer(id, source);
                    case "symbol" -> new SymbolLayer(id, source);
                    // Layer types other than line, circle and symbol, such as fill or background,
                    // become a JsonLayer here. MapLibre gives the matching layer class.
                    default -> new JsonLayer(id, source);
                };
                JSONObject layout = o.optJSONObject("layout");
                if (layout != null && layout.has("visibility")) {
                    layer.setProperties(PropertyFactory.visibility(layout.getString("visibility")));
                }
                if (o.has("minzoom")) layer.setMinZoom((float) o.getDouble("minzoom"));
                layers.add(layer);
            }
        } catch (JSONException | RuntimeException e) {
            Log.e("Style", "Failed to load style: " + e);
            ok = false;
        }
        parsed = ok;
    }

    public String getJson() {
        return json;
    }

    public void addSource(Source source) {
        check("addSource");
        if (sources.containsKey(source.getId())) {
            // This is a plain RuntimeException. MapLibre throws CannotAddSourceException, so code
            // that catches only that type will not catch this one.
            throw new RuntimeException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public void addLayer(Layer layer) {
        check("addLayer");
        // For a duplicate layer id, MapLibre throws CannotAddLayerException rather than a plain
        // RuntimeException.
        if (getLayer(layer.getId()) != null) throw new RuntimeException("Layer " + layer.getId() + " already exists");
        layers.add(layer);
    }

    public boolean removeLayer(String layerId) {
        check("removeLayer");
        return layers.removeIf(l -> l.getId().equals(layerId));
    }

    public void addImage(String name, Bitmap image) {
        check("addImage");
        images.put(name, image);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        check("getSourceAs");
        return (T) sources.get(sourceId);
    }

    public Layer getLayer(String layerId) {
        check("getLayer");
        for (Layer l : layers) {
            if (l.getId().equals(layerId)) return l;
        }
        return null;
    }

    /** As in MapLibre, a style that is not (or no longer) the loaded one refuses calls. */
    private void check(String call) {
        if (!loaded) throw new IllegalStateException("Calling " + call + " when a newer style is loading/has loaded.");
    }

    private static final class JsonSource extends Source {
        JsonSource(String id) {
            super(id);
        }
    }

    private static final class JsonLayer extends Layer {
        JsonLayer(String id, String sourceId) {
            super(id, sourceId);
        }
    }
}
