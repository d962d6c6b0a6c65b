/*
 * Stand-in for the app's servers data.example, mappacks.example and route.example: one loopback
 * HTTP server (JDK HttpServer) that does their work for tests.
 *   GET  /<file>        a file from the given folder (points.json, chargers.geojson,
 *                       maps/map.json, the map pack), with Last-Modified, If-Modified-Since -> 304
 *                       and Range: bytes=<start>- -> 206 (416 when start is at or past the end)
 *   POST /report        {"lat":..,"lng":..,"kind":".."} is recorded in reports(); 429 when it
 *                       comes sooner than reportIntervalMs after the last accepted one, 400 when
 *                       malformed
 *   GET  /route?from=<lat>,<lng>&to=<lat>,<lng>
 *                       a straight line as GeoJSON {"type":"LineString","coordinates":[[lng,lat],..]}
 *                       with 10 equal segments; 400 when from/to is missing or malformed
 * Anything else is 404. start() also installs UrlHook, so https://<those hosts>/... reach it.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    /** One accepted report. */
    public static final class Report {
        public final double lat, lng;
        public final String kind;

        Report(double lat, double lng, String kind) {
            this.lat = lat;
            this.lng = lng;
            this.kind = kind;
        }

        @Override
        public String toString() {
            return kind + "@" + lat + "," + lng;
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern POINT = Pattern.compile("\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*");

    public final Path folder;
    private final long reportIntervalMs;
    private final List<Report> reports = new ArrayList<>();
    private long lastReportNanos;
    private boolean anyReport;
    private HttpServer server;
    private ExecutorService executor;
    private int port = -1;

    public StubServer(Path folder, long reportIntervalMs) {
        this.folder = folder.toAbsolutePath().normalize();
        this.reportIntervalMs = reportIntervalMs;
    }

    /** Binds 127.0.0.1 on a free port, installs UrlHook and publishes the port. */
    public synchronized StubServer start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        UrlHook.install();
        System.setProperty(UrlHook.PORT_PROPERTY, Integer.toString(port));
        if (!(new URL("https://data.example/").openConnection().getURL().getProtocol().equals("http"))) {
            stop();
            throw new IllegalStateException("another URLStreamHandlerFactory owns https");
        }
        return this;
    }

    /** Stops the server; new connections are refused afterwards. */
    public synchronized void stop() {
        if (server == null) return;
        if (Integer.toString(port).equals(System.getProperty(UrlHook.PORT_PROPERTY))) {
            System.clearProperty(UrlHook.PORT_PROPERTY);
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The bound port (kept after stop(), -1 before start()). */
    public synchronized int port() {
        return port;
    }

    /** A snapshot of the accepted reports, oldest first. */
    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/report")) report(ex);
            else if (path.equals("/route")) route(ex);
            else file(ex, path);
        }
    }

    private void report(HttpExchange ex) throws IOException {
        double lat, lng;
        String kind;
        try (InputStream in = ex.getRequestBody()) {
            JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            lat = number(o.get("lat"));
            lng = number(o.get("lng"));
            JsonElement k = o.get("kind");
            if (k == null || !k.isJsonPrimitive() || !k.getAsJsonPrimitive().isString()) throw new IllegalArgumentException();
            kind = k.getAsString();
        } catch (RuntimeException malformed) {
            send(ex, 400, "text/plain", "bad report");
            return;
        }
        boolean accepted;
        synchronized (this) {
            long now = System.nanoTime();
            accepted = !anyReport || now - lastReportNanos >= reportIntervalMs * 1_000_000L;
            if (accepted) {
                anyReport = true;
                lastReportNanos = now;
                reports.add(new Report(lat, lng, kind));
            }
        }
        if (accepted) {
            send(ex, 200, "application/json", "{\"ok\":true}");
        } else {
            ex.getResponseHeaders().set("Retry-After", Long.toString((reportIntervalMs + 999) / 1000));
            send(ex, 429, "text/plain", "too many reports");
        }
    }

    private static double number(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || !((JsonPrimitive) e).isNumber()) throw new IllegalArgumentException();
        double v = e.getAsDouble();
        if (!Double.isFinite(v)) throw new IllegalArgumentException();
        return v;
    }

    private void route(HttpExchange ex) throws IOException {
        double[] from = null, to = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("from")) from = point(value);
            else if (key.equals("to")) to = point(value);
        }
        if (from == null || to == null) {
            send(ex, 400, "text/plain", "from and to must be <lat>,<lng>");
            return;
        }
        StringBuilder sb = new StringBuilder("{\"type\":\"LineString\",\"coordinates\":[");
        int segments = 10;
        for (int i = 0; i <= segments; i++) {
            double f = (double) i / segments;
            double lat = i == 0 ? from[0] : i == segments ? to[0] : round7(from[0] + (to[0] - from[0]) * f);
            double lng = i == 0 ? from[1] : i == segments ? to[1] : round7(from[1] + (to[1] - from[1]) * f);
            sb.append(i == 0 ? "[" : ",[").append(lng).append(',').append(lat).append(']');
        }
        send(ex, 200, "application/json", sb.append("]}").toString());
    }

    private static double[] point(String s) {
        Matcher m = POINT.matcher(s);
        if (!m.matches()) return null;
        try {
            double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double round7(double v) {
        return Math.round(v * 1e7) / 1e7;
    }

    private void file(HttpExchange ex, String path) throws IOException {
        Path f = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!f.startsWith(folder) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long modified = Files.getLastModifiedTime(f).toMillis() / 1000 * 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        if (since != null) {
            try {
                if (ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
                    send(ex, 304, null, null);
                    return;
                }
            } catch (RuntimeException unparsable) {
                // Ignored, as HTTP says: the full file is sent.
            }
        }
        byte[] data = Files.readAllBytes(f);
        String name = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".geojson") ? "application/geo+json" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        if (!range.matches()) {
            send(ex, 200, type, data);
            return;
        }
        long start, end;
        try {
            start = Long.parseLong(range.group(1));
            end = range.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(range.group(2)), data.length - 1);
        } catch (NumberFormatException tooBig) {
            start = Long.MAX_VALUE;
            end = 0;
        }
        if (start >= data.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, null, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = bytes.length == 0 || code == 304;
        ex.sendResponseHeaders(code, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
