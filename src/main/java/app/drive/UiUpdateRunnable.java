/*
 * Posted to the UI thread to show a result. For kind 0, value is an HTTP status: 200 shows thanks
 * and records lastReportTime, 429 reports too many messages, and anything else shows a connection
 * message. For any other kind, value is the pack download percent, which updates the status and
 * progress bar.
 */
package app.drive;

import android.os.SystemClock;
import android.widget.Toast;

import uz.xarita.DriveActivity;

/** 0: yuborilgan nuqta natijasini ko'rsatadi; 1: xarita paketini yuklash progressini yangilaydi. */
public final class UiUpdateRunnable implements Runnable {
    public final int kind;
    public final DriveActivity activity;
    public final int value;

    /**
     * value is the payload: a status code for kind 0, a percent for any other kind.
     */
    public UiUpdateRunnable(DriveActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            {
                DriveActivity a = activity;
                int dpTmp = value;
                if (dpTmp == 200) {
                    // lastReportTime is updated only on status 200; a failed or rate-limited send
                    // leaves it unchanged.
                    a.lastReportTime = SystemClock.elapsedRealtime();
                    String msg = DriveActivity.isUzbek
                            ? "Раҳмат! Нуқта текширилгандан кейин харитада кўринади."
                            : "Спасибо! Точка появится на карте после проверки.";
                    Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
                } else {
                    // Only 429 gets its own text, so a 500 and a network failure show the same
                    // message.
                    String msg = dpTmp == 429
                            ? (DriveActivity.isUzbek
                            ? "Жуда кўп хабар юборилди. Кейинроқ уриниб кўринг."
                            : "Слишком много сообщений. Попробуйте позже.")
                            : (DriveActivity.isUzbek
                            ? "Юборилмади. Интернетни текширинг."
                            : "Не отправлено. Проверьте интернет.");
                    Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
            {
                DriveActivity a = activity;
                int dpTmp = value;
                // Progress can arrive after the activity is destroyed; the update is then dropped
                // instead of touching its views.
                if (!a.isDestroyed) {
                    a.packPercent = dpTmp;
                    a.updatePackStatus();
                    // The progress bar receives the same percent value, e.g. 25 for a quarter
                    // done.
                    a.packProgress.setProgress(dpTmp);
                }
                break;
            }
        }
    }
}
