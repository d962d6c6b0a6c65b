/*
 * OkHttp interceptor by mode. Mode 1 serves the map's tile requests for
 * http://pmtiles.local/uz/{z}/{x}/{y} from the opened PMTiles archive: 200 with the tile, 204 for a
 * tile the archive does not hold, 404 for a path that is no tile. Other hosts go on through the
 * chain.
 */
package app.drive;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class LocalTileInterceptor implements Interceptor {
    public final int mode;

    public LocalTileInterceptor(int mode) { this.mode = mode; }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!"pmtiles.local".equals(request.url().host())) return chain.proceed(request);
        List<String> path = request.url().pathSegments();
        byte[] tile = null;
        int code = 404;
        try {
            if (path.size() == 4 && "uz".equals(path.get(0))) {
                tile = MapPackManager.archive.getTile(Integer.parseInt(path.get(1)),
                        Integer.parseInt(path.get(2)), Integer.parseInt(path.get(3)));
                code = tile == null ? 204 : 200;
            }
        } catch (NumberFormatException ignored) {
        }
        return new Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1).code(code)
                .message(code == 200 ? "OK" : code == 204 ? "No Content" : "Not Found")
                .body(ResponseBody.create(tile == null ? new byte[0] : tile,
                        MediaType.get("application/x-protobuf")))
                .build();
    }
}
