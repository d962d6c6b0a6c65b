// Stand-in for the MapLibre class HttpRequestImpl; keeps the OkHttp client the renderer would use for tiles.
package org.maplibre.android.module.http;

import okhttp3.OkHttpClient;

public class HttpRequestImpl {
    /** The client last set (null until set); public so tests can read it. */
    public static OkHttpClient client;

    public static void setOkHttpClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }
}
