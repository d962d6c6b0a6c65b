/*
 * A route fetched by RouteClient: the line from the start to the destination.
 */
package androidx.fragment.app;

import org.maplibre.geojson.LineString;

public final class B_2 {
    public final LineString line;

    public B_2(LineString line) { this.line = line; }
}
