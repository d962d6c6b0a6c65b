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
    public final DriveActivity activity; public final int kindIndex;

    public KindToggleListener(DriveActivity activity, int kindIndex) { this.activity = activity; this.kindIndex = kindIndex; }

    @Override
    public void onClick(View v) {
        activity.kindEnabled[kindIndex] = !activity.kindEnabled[kindIndex];
        activity.getSharedPreferences("xarita", Context.MODE_PRIVATE).edit()
                .putBoolean("kind_" + DriveActivity.kindKeys[kindIndex], activity.kindEnabled[kindIndex]).apply();
        activity.setKindState(kindIndex, activity.kindEnabled[kindIndex]);
        // Clearing announced keys and replaying the last fix through onLocationChanged applies the
        // change at once. With no fix yet, nothing is replayed.
        activity.announcedKeys.clear();
        Location l = activity.lastLocation;
        if (l != null) activity.onLocationChanged(l);
    }
}
