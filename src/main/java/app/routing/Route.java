/*
 * A route fetched by RouteClient: the line from the start to the destination.
 */
package app.routing;

import org.maplibre.geojson.LineString;

public final class Route {
    public final LineString line;

    public Route(LineString line) { this.line = line; }
}
