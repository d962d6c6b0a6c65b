/*
 * Checks that a newer map pack is staged next to the installed one and promoted on the next start.
 * Before each test, a bundled 542-byte pack is copied in and recorded as version 20260101 in the
 * mappack preferences. The activity then downloads the newer version into the next file and
 * records next_version and next_bytes. On start, a staged file whose length matches next_bytes
 * replaces the installed pack; one that does not is deleted.
 */
package uz.xarita;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.drive.MapPackManager;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PackUpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("mappack", Context.MODE_PRIVATE);
    private final File next = new File(context.getFilesDir(), "uzbekistan.next.pmtiles");
    private StubServer server;

    @Before
    public void installPack() throws Exception {
        try (InputStream in = PackUpdateTest.class.getResourceAsStream("/server/uzbekistan.pmtiles")) {
            Files.copy(in, new File(context.getFilesDir(), "uzbekistan.pmtiles").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The recorded byte count matches the bundled file.
        prefs.edit().putString("version", "20260101").putLong("bytes", 542).commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void newerPackIsStagedThenPromotedOnNextStart() throws Exception {
        server = Drive.server(0);
        ActivityController<DriveActivity> first = Drive.start();
        // The installed pack serves tiles while the update downloads.
        assertTrue(first.get().localTiles);
        Drive.until(() -> "20270101".equals(prefs.getString("next_version", null)));
        assertEquals(542, prefs.getLong("next_bytes", 0));
        assertEquals(542, next.length());
        // The staged pack is not used while this activity runs.
        assertEquals("20260101", MapPackManager.getInstalledVersion(context));
        // Destroys the first activity so the next start is a fresh launch.
        first.pause().stop().destroy();

        DriveActivity second = Drive.start().get();
        assertEquals("20270101", MapPackManager.getInstalledVersion(context));
        assertFalse(next.exists());
        assertNull(prefs.getString("next_version", null));
        assertTrue(second.localTiles);
    }

    @Test
    public void stagedPackOfWrongSizeIsDropped() throws Exception {
        // 100 bytes are staged against an expected 542, so the size check fails.
        Files.write(next.toPath(), new byte[100]);
        prefs.edit().putString("next_version", "20270101").putLong("next_bytes", 542).commit();
        DriveActivity activity = Drive.start().get();
        assertFalse(next.exists());
        assertNull(prefs.getString("next_version", null));
        assertEquals("20260101", MapPackManager.getInstalledVersion(context));
        // The old pack stays installed and in use.
        assertTrue(activity.localTiles);
    }
}
