/*
 * Repeating ticks by mode. Mode 3 is the approach beeper of an ApproachAlert: while it is active
 * it plays the loaded sound and posts itself again after alertMs. Mode 4 is DriveActivity's clock:
 * it re-applies the theme when it is "auto" and posts itself again on the auto toggle a minute
 * later.
 */
package app.drive;

import uz.xarita.DriveActivity;
import uz.xarita.R;

public final class TickRunnable implements Runnable {
    public final int mode; public final Object target;

    public TickRunnable(int mode, Object target) { this.mode = mode; this.target = target; }

    @Override
    public void run() {
        switch (mode) {
            case 3: {
                ApproachAlert alert = (ApproachAlert) target;
                if (!alert.active) return;
                if (alert.loaded) alert.soundPool.play(alert.soundId, 1f, 1f, 1, 0, 1f);
                alert.handler.postDelayed(this, alert.alertMs);
                break;
            }
            default: {
                DriveActivity activity = (DriveActivity) target;
                if ("auto".equals(activity.themeMode)) activity.updateTheme();
                activity.findViewById(R.id.theme_auto).postDelayed(this, 60000L);
            }
        }
    }
}
