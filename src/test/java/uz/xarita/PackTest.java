/*
 * Checks the map pack flow of DriveActivity against local HTTP servers: the first download,
 * resuming a partial file, failure and retry, and stopping a download. Drive.server publishes the
 * pack and its manifest from a folder. The activity downloads on a background thread while the
 * tests poll its fields with Drive.until. Once the pack is installed, the tests fetch tiles
 * through HttpRequestImpl.client under the host pmtiles.local.
 */
package uz.xarita;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import mappack.MapPackInfo;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.module.http.HttpRequestImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.drive.MapPackManager;
import stubs.server.StubServer;
import stubs.server.UrlHook;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    private StubServer server;

    @Before
    public void setUp() {
        // Resets the static HTTP client before each test; tile() later uses the client the
        // activity sets up.
        HttpRequestImpl.client = null;
        // Sets the app language to Russian, the language of the labels asserted below.
        RuntimeEnvironment.getApplication().getSharedPreferences("xarita", Context.MODE_PRIVATE).edit()
                .putString("lang", "ru").commit();
    }

    @After
    public void tearDown() {
        // server is null when a test fails before starting one.
        if (server != null) server.stop();
    }

    @Test
    public void firstStartDownloadsPackAndMapServesLocalTiles() throws Exception {
        // Port 0 lets the system pick a free port.
        server = Drive.server(0);
        DriveActivity activity = Drive.start().get();
        // Waits until the pack is installed, the style has loaded and the pack view has closed.
        Drive.until(() -> activity.localTiles && activity.styleLoaded && !activity.packView.isShown());
        assertEquals("Загрузка 100%", activity.packLabel.getText().toString());
        assertEquals("20270101", MapPackManager.getInstalledVersion(activity));
        // The style now points its tiles at the pmtiles.local URL.
        assertTrue(activity.map.getStyle().getJson().contains("\"http://pmtiles.local/uz/{z}/{x}/{y}\""));
        assertEquals("tile-1-1-0", new String(tile("uz/1/1/0", 200)));
        assertEquals("tile-2-2-1", new String(tile("uz/2/2/1", 200)));
        // A tile missing from the pack answers 204 with an empty body; a path that is not all
        // numbers answers 404.
        assertEquals(0, tile("uz/2/0/0", 204).length);
        tile("uz/1/x/0", 404);
    }

    @Test
    public void partFileIsContinuedByRangeRequest() throws Exception {
        server = Drive.server(0);
        Context context = RuntimeEnvironment.getApplication();
        // The pack as served, kept for comparison with the resumed file.
        byte[] pack = Files.readAllBytes(server.folder.resolve("uzbekistan.pmtiles"));
        byte[] head = new byte[100];
        Arrays.fill(head, (byte) 'x');
        // A 100-byte part file named after the pack version and filled with 'x', so bytes kept
        // from it can be told apart from served ones.
        Files.write(new File(context.getFilesDir(), "uzbekistan.pmtiles.20270101.part").toPath(), head);
        File file = new File(context.getFilesDir(), "uzbekistan.pmtiles");
        List<Long> progress = new ArrayList<>();
        // Calls the download directly, with an empty checksum and a cancel check that always
        // answers false.
        MapPackManager.downloadFile(context, new MapPackInfo("20270101", "https://mappacks.example/uzbekistan.pmtiles",
                pack.length, ""), file, (done, total) -> progress.add(done), () -> false);
        byte[] got = Files.readAllBytes(file.toPath());
        // The first 100 bytes are left as they were and the rest matches the served pack from
        // offset 100, so the download continued from the part file's length.
        assertArrayEquals(head, Arrays.copyOf(got, 100));
        assertArrayEquals(Arrays.copyOfRange(pack, 100, pack.length), Arrays.copyOfRange(got, 100, got.length));
        // The last progress report equals the full pack size, including the part already on disk.
        assertEquals(Long.valueOf(pack.length), progress.get(progress.size() - 1));
    }

    @Test
    public void deadServerAndWrongSha256FailWithRetryThenRetrySucceeds() throws Exception {
        // No server is running yet, so the first download fails.
        DriveActivity activity = Drive.start().get();
        Drive.until(() -> "fail".equals(activity.packStatus));
        assertFailed(activity);

        server = Drive.server(0);
        Path manifest = server.folder.resolve("maps/map.json");
        // Replaces every 64-hex-digit value in the manifest with zeros, so the downloaded pack no
        // longer matches its SHA-256.
        Files.writeString(manifest, Files.readString(manifest).replaceAll("[0-9a-f]{64}", "0".repeat(64)));
        activity.findViewById(R.id.pack_retry).performClick();
        Drive.until(() -> "fail".equals(activity.packStatus));
        assertFailed(activity);
        // The pack file that failed the check is not left in place.
        assertFalse(new File(activity.getFilesDir(), "uzbekistan.pmtiles").exists());

        // Republishes the pack with a manifest for version 20270101, after which the retry
        // succeeds.
        Drive.publishPack(server.folder, "20270101");
        activity.findViewById(R.id.pack_retry).performClick();
        Drive.until(() -> activity.localTiles && activity.styleLoaded && !activity.packView.isShown());
        assertEquals("20270101", MapPackManager.getInstalledVersion(activity));
    }

    @Test
    public void stopButtonStopsDownloadAndMapStaysOnRemoteTiles() throws Exception {
        server = Drive.server(0);
        Path folder = server.folder;
        // Only the folder is kept; requests now go to the gate server below.
        server.stop();
        // Answers only once released, so the stop click lands while the download waits.
        CountDownLatch open = new CountDownLatch(1);
        HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext("/", ex -> {
            // Each request blocks on the latch until the test releases it; a missing file gets a
            // 404.
            try (ex) {
                open.await();
                byte[] body = Files.readAllBytes(folder.resolve(ex.getRequestURI().getPath().substring(1)));
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                ex.sendResponseHeaders(404, -1);
            }
        });
        gate.start();
        // Points the app's URL redirect at the gate server's port.
        System.setProperty(UrlHook.PORT_PROPERTY, Integer.toString(gate.getAddress().getPort()));
        try {
            DriveActivity activity = Drive.start().get();
            assertTrue(activity.packView.isShown());
            assertEquals("Загрузка 0%", activity.packLabel.getText().toString());
            // While a download is running, the pack_retry button acts as stop.
            activity.findViewById(R.id.pack_retry).performClick();
            open.countDown();
            // Waits up to 10 s for each thread named map-pack to end before the result is checked.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("map-pack")) t.join(10_000);
            }
            Drive.idle();
            assertFalse(activity.packView.isShown());
            assertFalse(activity.localTiles);
            assertFalse(new File(activity.getFilesDir(), "uzbekistan.pmtiles").exists());
            // The map keeps the remote tile URL.
            assertTrue(activity.map.getStyle().getJson().contains("https://tiles.example/tiles/uzbekistan/{z}/{x}/{y}"));
        } finally {
            System.clearProperty(UrlHook.PORT_PROPERTY);
            gate.stop(0);
        }
    }

    private static void assertFailed(DriveActivity activity) {
        assertTrue(activity.packView.isShown());
        // The failure label and the retry button text, as set under the Russian language.
        assertEquals("Не вышло", activity.packLabel.getText().toString());
        assertEquals("Ещё", ((TextView) activity.findViewById(R.id.pack_retry)).getText().toString());
    }

    private static byte[] tile(String path, int code) throws Exception {
        // Calls the client directly and asserts the status, using the path as the failure message.
        try (Response response = HttpRequestImpl.client.newCall(new Request.Builder()
                .url("http://pmtiles.local/" + path).build()).execute()) {
            assertEquals(path, code, response.code());
            return response.body().bytes();
        }
    }
}
