/*
 * Toggles whether an alert kind is enabled, saves the choice under kind_ plus its key, and updates
 * that kind's shown state.
 */
package app.drive;

import android.content.Context;
import android.location.Location;
import android.view.View;

import uz.xarita.DriveActivity;

public final class KindToggleListener implements View.OnClickListener {
    public final DriveActivity activity; public final int ki;

    public KindToggleListener(DriveActivity activity, int ki) { this.activity = activity; this.ki = ki; }

    @Override
    public void onClick(View v) {
        activity.kindEnabled[ki] = !activity.kindEnabled[ki];
        activity.getSharedPreferences("xarita", Context.MODE_PRIVATE).edit()
                .putBoolean("kind_" + DriveActivity.kindKeys[ki], activity.kindEnabled[ki]).apply();
        activity.setKindState(ki, activity.kindEnabled[ki]);
        // Clearing announced keys and replaying the last fix through onLocationChanged applies the
        // change at once. With no fix yet, nothing is replayed.
        activity.announcedKeys.clear();
        Location l = activity.lastLocation;
        if (l != null) activity.onLocationChanged(l);
    }
}
