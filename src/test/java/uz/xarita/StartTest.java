package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
