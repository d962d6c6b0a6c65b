/*
 * Turns each button click in DriveActivity into one action chosen by the integer index given at
 * construction, so one listener class serves many buttons with a separate instance per button.
 * Most cases just call DriveActivity methods or change its public fields and views directly, while
 * a few build dialogs or intents in place. The camera-report case checks the last location and
 * last report time held on the activity. It then shares the dialog's selection between
 * DialogChoiceListener and LocationChoiceListener through a one-element array. Any index outside 0
 * to 28 falls through to switching the language.
 */
package app.drive;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import uz.xarita.DriveActivity;
import uz.xarita.R;

/**
 * Shared click listener for DriveActivity's buttons; the action index chooses
 * what a click does.
 */
public final class DriveActivityClickListener implements View.OnClickListener {
    /**
     * Every case reaches into this activity's methods, public fields or views, so it is the only
     * state the listener acts on.
     */
    public final DriveActivity activity;
    /**
     * Fixed at construction; values 0 to 28 select a case, and every other value goes to the
     * default branch.
     */
    public final int action;

    public DriveActivityClickListener(DriveActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Each case ends with break or return, so one click never runs more than one action.
        switch (action) {
            case 0:
                // set3d and setHighway are only ever passed true in this listener.
                activity.set3d(true);
                break;
            case 1:
                activity.setTheme("day");
                break;
            case 2:
                activity.setTheme("night");
                break;
            case 3:
                activity.setTheme("auto");
                break;
            case 4:
                // Toggle sound and silence anything already playing when muted
                activity.isMuted = !activity.isMuted;
                // The flag is saved under "mute" in the "xarita" preferences with apply(), which
                // writes asynchronously, so the setting is kept without blocking the click.
                activity.getSharedPreferences("xarita", Context.MODE_PRIVATE).edit()
                        .putBoolean("mute", activity.isMuted).apply();
                // Only muting touches the players; unmuting restarts neither of them, and each
                // player is checked for null first.
                if (activity.isMuted && activity.voicePlayer != null) activity.voicePlayer.stop();
                if (activity.isMuted && activity.approachAlert != null) activity.approachAlert.stop();
                // Called after the flag flips so the icon reflects the new value.
                activity.updateSoundIcon();
                break;
            case 5:
                activity.openUrl("https://t.me/example_channel");
                break;
            case 6:
                activity.openUrl("https://app.example/maxfiylik/");
                break;
            case 7:
                activity.setHighway(true);
                break;
            case 8: {
                // Both menu views are hidden before the settings panel is shown, and the panel is
                // then switched to its compact form.
                activity.findViewById(R.id.menu_settings).setVisibility(View.GONE);
                activity.findViewById(R.id.menu_items).setVisibility(View.GONE);
                activity.settingsPanel.setVisibility(View.VISIBLE);
                activity.setPanelCompact(true);
                break;
            }
            case 9:
                activity.openPlayStore();
                break;
            case 10:
                activity.shareApp();
                break;
            case 11: {
                // Report a camera at the current position; needs a fix no older than 2 minutes
                // and allows one report per 30 seconds
                DriveActivity activity = this.activity;
                Location freshLoc = activity.lastLocation;
                // Location.getTime() is wall-clock milliseconds, so it is compared with
                // System.currentTimeMillis(); for example, a fix taken 150000 ms ago exceeds
                // 120000 and is refused.
                if (freshLoc == null || System.currentTimeMillis() - freshLoc.getTime() > 120_000) {
                    Toast.makeText(activity, DriveActivity.isUzbek
                            ? "Жойлашув аниқланмади. GPS ёқилганини текширинг ва бироз кутинг."
                            : "Местоположение не определено. Проверьте, что GPS включён, и подождите.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // lastReportTime is compared on the elapsedRealtime clock, and 0 means no report
                // yet, which skips the wait. For example, a report stored at 100000 blocks further
                // reports until 130000.
                if (activity.lastReportTime != 0L && SystemClock.elapsedRealtime() - activity.lastReportTime < 30_000) {
                    Toast.makeText(activity, DriveActivity.isUzbek
                            ? "Хабар юборилди. Кейингисини бироздан кейин юборинг."
                            : "Сообщение уже отправлено. Следующее можно отправить чуть позже.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // kinds and labels are parallel arrays: the index held in sel picks the same
                // position in both, so their order and length must stay matched.
                final String[] kinds = {"radar", "qizil", "kochma", "boshqa"};
                final String[] labels = {
                        DriveActivity.isUzbek ? "Тезлик радари" : "Радар скорости",
                        DriveActivity.isUzbek ? "Светофор камераси" : "Камера на светофоре",
                        DriveActivity.isUzbek ? "Кўчма радар" : "Мобильный радар",
                        DriveActivity.isUzbek ? "Бошқа камера" : "Другая камера"
                };
                // A one-element array lets DialogChoiceListener store the choice. Its 0 matches the
                // item checked by default.
                final int[] sel = {0};
                // The send button receives the location checked above, the kinds and the same sel
                // array the choice listener writes to. The cancel button has no listener, so it
                // only closes the dialog.
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(DriveActivity.isUzbek ? "Шу жойда нима бор?" : "Что здесь находится?")
                        .setSingleChoiceItems(labels, 0, new DialogChoiceListener(1, sel))
                        .setPositiveButton(DriveActivity.isUzbek ? "Юбориш" : "Отправить",
                                new LocationChoiceListener(activity, freshLoc, kinds, sel))
                        .setNegativeButton(DriveActivity.isUzbek ? "Бекор қилиш" : "Отмена", null)
                        .show();
                break;
            }
            case 12: {
                // Data sources and disclaimer dialog with clickable links
                DriveActivity activity = this.activity;
                // The language is picked once per click from DriveActivity.isUzbek, and the web
                // addresses in the text are turned into links below.
                String msg = DriveActivity.isUzbek
                        ? "Road Watch — мустақил илова. Ишлаб чиқувчи ИИВ, Йўл ҳаракати хавфсизлиги хизмати ёки бошқа давлат идораси билан боғлиқ эмас ва уларнинг вакили эмас.\n\nДавлат идоралари маълумотининг расмий манбалари:\n• ЙҲҚ бузилишини қайд этувчи камера ва радарлар ўрнатилган манзилларнинг расмий рўйхати (ИИВ Йўл ҳаракати хавфсизлиги хизмати, 05.07.2025 ҳолатига):\nhttps://api-portal.gov.uz/uploads/11/2025/07/15/5d27a667-c508-c1a7-04ad-cf53a8e1c4e7_media_.pdf\n• Ўзбекистон Республикаси Ички ишлар вазирлиги:\nhttps://gov.uz/oz/iiv\n• Маъмурий жавобгарлик тўғрисидаги кодекс (128-модда — ЙҲҚ бузилиши ва жарималар):\nhttps://lex.uz/docs/-97664\n\nХаритадаги нуқталар — ҳайдовчиларнинг иловадаги хабарлари (ишлаб чиқувчи текширади). Бу расмий маълумот эмас ва йўлдаги ҳақиқий ҳолатдан фарқ қилиши мумкин. Доимо йўл белгиларига амал қилинг."
                        : "Road Watch — независимое приложение. Разработчик не связан с МВД, Службой безопасности дорожного движения или другим государственным органом и не является их представителем.\n\nОфициальные источники информации государственных органов:\n• Официальный перечень мест установки камер и радаров фиксации нарушений ПДД (Служба безопасности дорожного движения МВД, по состоянию на 05.07.2025):\nhttps://api-portal.gov.uz/uploads/11/2025/07/15/5d27a667-c508-c1a7-04ad-cf53a8e1c4e7_media_.pdf\n• Министерство внутренних дел Республики Узбекистан:\nhttps://gov.uz/ru/iiv\n• Кодекс об административной ответственности (статья 128 — нарушения ПДД и штрафы):\nhttps://lex.uz/ru/docs/-97664\n\nТочки на карте — сообщения водителей из приложения (проверяет разработчик). Это не официальные данные, они могут отличаться от реальной обстановки. Всегда соблюдайте дорожные знаки.";
                TextView t = new TextView(activity);
                // Converts 22 dp to pixels. At density 2.0 this gives 44 px on the sides, 22 px on
                // top and none at the bottom.
                int pad = Math.round(22 * activity.getResources().getDisplayMetrics().density);
                t.setPadding(pad, pad / 2, pad, 0);
                t.setTextSize(15);
                t.setText(msg);
                // Linkify only marks the URL spans; LinkMovementMethod is what makes them respond
                // to taps inside the dialog.
                android.text.util.Linkify.addLinks(t, android.text.util.Linkify.WEB_URLS);
                t.setMovementMethod(LinkMovementMethod.getInstance());
                // The long text sits in a ScrollView so it can be read in full when it is taller
                // than the dialog.
                ScrollView sv = new ScrollView(activity);
                sv.addView(t);
                new AlertDialog.Builder(activity)
                        .setTitle(DriveActivity.isUzbek ? "Маълумот манбалари" : "Источники данных")
                        .setView(sv)
                        .setPositiveButton(DriveActivity.isUzbek ? "Ёпиш" : "Закрыть", null)
                        .show();
                break;
            }
            case 13: {
                // E-mail the developer; show the address if no mail app is available
                Context ctx = this.activity;
                android.content.Intent mailIntent = new android.content.Intent(android.content.Intent.ACTION_SENDTO,
                        android.net.Uri.parse("mailto:support@app.example"));
                // ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the catch
                // turns any exception from startActivity into the toast.
                try { ctx.startActivity(mailIntent); } catch (Exception e) {
                    Toast.makeText(ctx, "support@app.example", Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Same destination as case 22. Cases 5 and 15, 9 and 19, 10 and 20, and 13 and 21 also
            // perform identical actions, so changing one may need its twin changed as well.
            case 14:
                activity.openUrl("https://t.me/example_chat");
                break;
            case 15:
                activity.openUrl("https://t.me/example_channel");
                break;
            case 16:
                // aboutPanel can be null here, so it is hidden only when it exists.
                if (activity.aboutPanel != null) activity.aboutPanel.setVisibility(View.GONE);
                break;
            case 17:
                // Case 17 leaves all panel handling to hideMenu, unlike cases 25 to 27, which also
                // set menuPanel themselves.
                activity.hideMenu();
                break;
            case 18:
                // Paired with case 24, which passes true.
                activity.setElectric(false);
                break;
            case 19:
                activity.openPlayStore();
                break;
            case 20:
                activity.shareApp();
                break;
            case 21: {
                // E-mail the developer; show the address if no mail app is available
                Context ctx = this.activity;
                android.content.Intent mailIntent = new android.content.Intent(android.content.Intent.ACTION_SENDTO,
                        android.net.Uri.parse("mailto:support@app.example"));
                try { ctx.startActivity(mailIntent); } catch (Exception e) {
                    Toast.makeText(ctx, "support@app.example", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 22:
                activity.openUrl("https://t.me/example_chat");
                break;
            case 23: {
                // Sets isDestroyed and hides packView, then calls initMap only when mapCreated is
                // false, so repeated clicks do not initialise the map twice.
                activity.isDestroyed = true;
                activity.packView.setVisibility(View.GONE);
                if (!activity.mapCreated) activity.initMap(false);
                break;
            }
            case 24:
                activity.setElectric(true);
                break;
            case 25:
                activity.hideMenu();
                // hideMenu runs first and menuPanel is made visible afterwards, so the panel ends
                // visible whatever hideMenu changed.
                activity.menuPanel.setVisibility(View.VISIBLE);
                break;
            case 26:
                // Cases 26 and 27 run identical steps: hide aboutPanel if it exists, call
                // hideMenu, then hide menuPanel as well.
                if (activity.aboutPanel != null) activity.aboutPanel.setVisibility(View.GONE);
                activity.hideMenu();
                activity.menuPanel.setVisibility(View.GONE);
                break;
            case 27:
                if (activity.aboutPanel != null) activity.aboutPanel.setVisibility(View.GONE);
                activity.hideMenu();
                activity.menuPanel.setVisibility(View.GONE);
                break;
            case 28:
                // Back handling is left entirely to the activity's handleBack.
                activity.handleBack();
                break;
            default:
                // Any index without a case of its own, including a negative one, ends up here and
                // calls setLanguage(true).
                activity.setLanguage(true);
                break;
        }
    }
}
