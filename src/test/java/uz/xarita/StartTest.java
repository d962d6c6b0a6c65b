/*
 * Robolectric tests of the first start: with no saved consent an agreement dialog shows. Accepting
 * it saves "agreed", loads 11 camera points, shows the pack view and loads the map style. The
 * second test sets the JVM default locale to Uzbek and restores it in finally, because the default
 * locale is process-wide and would otherwise leak into later tests.
 */
package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsAgreementPointsAndPackDownload() {
        DriveActivity activity = Drive.start().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.idle();
        assertTrue(activity.getSharedPreferences("xarita", Context.MODE_PRIVATE).getBoolean("agreed", false));
        assertEquals(11, activity.cameraPoints.size());
        assertEquals(View.VISIBLE, activity.packView.getVisibility());
        assertTrue(activity.map != null && activity.styleLoaded);
    }

    @Test
    public void unreadablePointsAndDeniedLocationShowTheirStatusInTheSystemLanguage() throws Exception {
        Locale system = Locale.getDefault();
        Locale.setDefault(new Locale("uz"));
        try {
            File points = new File(RuntimeEnvironment.getApplication().getFilesDir(), "points.json");
            // A points.json in the files directory whose items are bare numbers leaves
            // cameraPoints empty and sets the status text asserted next.
            Files.writeString(points.toPath(), "{\"items\":[1,2,3,4,5,6,7,8]}");
            DriveActivity activity = Drive.launch().get();
            assertTrue(activity.cameraPoints.isEmpty());
            assertEquals("\u041d\u0443\u049b\u0442\u0430\u043b\u0430\u0440 \u043e\u0447\u0438\u043b\u043c\u0430\u0434\u0438",
                    activity.statusText.getText().toString());
            // The location permission is requested with request code 1. Answering that code with a
            // denial clears locationRequested and replaces the status text.
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[] {PackageManager.PERMISSION_DENIED});
            assertFalse(activity.locationRequested);
            assertEquals("\u0416\u043e\u0439\u043b\u0430\u0448\u0443\u0432\u0433\u0430 \u0440\u0443\u0445\u0441\u0430\u0442 \u0439\u045e\u049b",
                    activity.statusText.getText().toString());
        } finally {
            Locale.setDefault(system);
        }
    }
}
