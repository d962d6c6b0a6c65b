/*
 * Reports download progress to the activity as a whole percent, posted to the UI thread.
 * isSatisfied returns true once the activity's isDestroyed flag is set.
 */
package app.drive;

import uz.xarita.DriveActivity;

/** Saqlash jarayoni: UI'ga progress uzatadi, Activity yopilsa — bekor qilish. */
public final class DownloadProgressListener implements DownloadProgressCallback, Condition {
    public final DriveActivity activity;

    public DownloadProgressListener(DriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(long done, long total) {
        // Math.max keeps a total of zero from dividing by zero; for example, done 512 and total
        // 2048 give (51200 / 2048) = 25.
        final int percent = (int) ((done * 100L) / Math.max(total, 1L));
        DriveActivity a = activity;
        a.runOnUiThread(new UiUpdateRunnable(a, percent, 1));
    }

    @Override
    public boolean isSatisfied() {
        return activity.isDestroyed;
    }
}
