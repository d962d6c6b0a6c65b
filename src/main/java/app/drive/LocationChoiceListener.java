/*
 * On confirm, reads the label at the index held in choice[0], which DialogChoiceListener fills as
 * items are clicked. It then starts a new thread with the activity, location and label.
 */
package app.drive;

import android.content.DialogInterface;
import android.location.Location;

import uz.xarita.DriveActivity;

public final class LocationChoiceListener implements DialogInterface.OnClickListener {
    public final DriveActivity activity; public final Location location; public final String[] labels; public final int[] choice;

    public LocationChoiceListener(DriveActivity activity, Location location, String[] labels, int[] choice) {
        this.activity = activity; this.location = location; this.labels = labels; this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // choice[0] must be a valid index into labels, or this throws.
        String label = labels[choice[0]];
        new Thread(new DataTask(activity, location, label, 16)).start();
    }
}
