// Stand-in for the MapLibre class Layer: keeps its properties by name, its min zoom and its source id.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private float minZoom;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * This stub only stores each value by name, a later one replacing an earlier one, while
     * MapLibre also checks for the UI thread and passes the values to the renderer.
     */
    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> v = properties.get("visibility");
        return v != null ? (PropertyValue<String>) v : new PropertyValue<>("visibility", "visible");
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public float getMinZoom() {
        return minZoom;
    }
}
