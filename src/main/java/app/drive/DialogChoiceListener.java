/*
 * Handles dialog clicks in two ways. Mode 0 saves the agreed flag in the xarita preferences. Any
 * other mode stores the clicked item index in the first slot of an int array.
 */
package app.drive;

import android.content.Context;
import android.content.DialogInterface;

import uz.xarita.DriveActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int mode; public final Object target;

    public DialogChoiceListener(int mode, Object target) { this.mode = mode; this.target = target; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            ((DriveActivity) target).getSharedPreferences("xarita", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).apply();
        } else {
            ((int[]) target)[0] = which;
        }
    }
}
