/*
 * Forwards each system back gesture to the activity's handleBack method, using the activity
 * reference fixed when the callback was built.
 */
package app.drive;

import android.window.OnBackInvokedCallback;

import uz.xarita.DriveActivity;

/** Tizim "Orqaga" ishorasini DriveActivity'ga uzatadi. */
public final class BackInvokedCallback implements OnBackInvokedCallback {
    public final DriveActivity activity;

    public BackInvokedCallback(DriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        DriveActivity a = activity;
        a.handleBack();
    }
}
