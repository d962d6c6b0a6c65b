/*
 * Fetches a route between two points from the route server. The call blocks, so it runs off the
 * UI thread; anything but a 200 answer holding a line of two or more points throws.
 */
package app.routing;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.maplibre.geojson.LineString;

import uz.xarita.DriveActivity;

public abstract class RouteClient {
    public static Route fetchRoute(double sLat, double sLng, double dLat, double dLng) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://route.example/route?from="
                + sLat + "," + sLng + "&to=" + dLat + "," + dLng).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) throw new IOException("http " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                LineString line = LineString.fromJson(DriveActivity.readStream(input));
                if (line.coordinates().size() < 2) throw new IOException("route");
                return new Route(line);
            } catch (RuntimeException e) {
                throw new IOException(e);
            }
        } finally {
            connection.disconnect();
        }
    }
}
