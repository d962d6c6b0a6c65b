/*
 * Robolectric tests of the report flow: once a GPS fix is delivered, tapping menu_report opens a
 * list dialog, its positive button sends a report to the StubServer, and each outcome shows as a
 * toast that the tests poll for. Before each test the app's "xarita" preferences get consent and
 * the ru language, which is why every expected toast prefix below is Russian. The server sits in a
 * field so the after-each step can stop it even when an assertion fails.
 */
package uz.xarita;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private StubServer server;

    @Before
    public void setUp() {
        // commit() writes synchronously, so these values are in place before Drive.start() creates
        // the activity that reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("xarita", Context.MODE_PRIVATE).edit()
                .putBoolean("agreed", true).putString("lang", "ru").commit();
    }

    @After
    public void tearDown() {
        // server stays null if a test fails before Drive.server returns.
        if (server != null) server.stop();
    }

    /**
     * Choosing list item 1 records kind "qizil" at the fix's coordinates. A tap 29 s later only
     * gets the already-sent toast and opens no dialog, since the latest dialog is still the old
     * one. At 31 s a new dialog opens.
     */
    @Test
    public void reportIsRecordedAndASecondWithin30sRefused() throws Exception {
        server = Drive.server(0);
        DriveActivity activity = Drive.start().get();
        Drive.send(Drive.fix(LocationManager.GPS_PROVIDER, 41.3, 69.279, 0f, 0f));
        Drive.idleFor(100);
        activity.findViewById(R.id.menu_report).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.until(() -> toast().startsWith("Спасибо"));
        assertEquals(1, server.reports().size());
        StubServer.Report report = server.reports().get(0);
        assertEquals(41.3, report.lat, 1e-9);
        assertEquals(69.279, report.lng, 1e-9);
        assertEquals("qizil", report.kind);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        activity.findViewById(R.id.menu_report).performClick();
        assertTrue(toast().startsWith("Сообщение уже отправлено"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.menu_report).performClick();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noOrStaleFixServerLimitAndDeadServerGiveTheirToasts() throws Exception {
        server = Drive.server(60_000);
        DriveActivity activity = Drive.start().get();
        activity.findViewById(R.id.menu_report).performClick();
        assertTrue(toast().startsWith("Местоположение не определено"));
        Location stale = Drive.fix(LocationManager.GPS_PROVIDER, 41.3, 69.279, 0f, 0f);
        // The fix is stamped 121 000 ms in the past, and it gets the same no-location toast as
        // having no fix at all. ShadowToast.reset() first makes sure the assertion sees a new
        // toast, not the earlier one.
        stale.setTime(System.currentTimeMillis() - 121_000);
        Drive.send(stale);
        Drive.idleFor(300);
        ShadowToast.reset();
        activity.findViewById(R.id.menu_report).performClick();
        assertTrue(toast().startsWith("Местоположение не определено"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Drive.send(Drive.fix(LocationManager.GPS_PROVIDER, 41.3, 69.279, 0f, 0f));
        Drive.idleFor(100);
        // The test posts one report to the stub itself and gets 200. After that the app's report
        // gets the toast starting "Слишком много", and with the server stopped it gets one
        // starting "Не отправлено". Only this direct report is recorded.
        HttpURLConnection c = (HttpURLConnection) new URL("https://data.example/report").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("{\"lat\":1,\"lng\":2,\"kind\":\"radar\"}".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        send(activity);
        Drive.until(() -> toast().startsWith("Слишком много"));
        server.stop();
        send(activity);
        Drive.until(() -> toast().startsWith("Не отправлено"));
        assertEquals(1, server.reports().size());
    }

    private static void send(DriveActivity activity) {
        ShadowToast.reset();
        activity.findViewById(R.id.menu_report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Gives "" when no toast has been shown, so callers can use startsWith without a null check.
     */
    private static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }
}
