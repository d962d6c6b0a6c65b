/*
 * Checks the menu overlay, the about and settings panels, back handling and the link buttons of
 * DriveActivity. Tests click views by id and then read view visibility, the menu card's
 * background, gravity and banner, the next started activity, the latest alert dialog and toasts.
 * open turns a started intent into one string, so each link check is a single equality on action,
 * data and package.
 */
package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The store page link; the share text ends with it, and the rate button falls back to it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=uz.xarita";
    /**
     * Toast text shown for a link that nothing can open.
     */
    private static final String FAILED = "\u041d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u043e\u0441\u044c";
    /**
     * Activity under test, set at the start of each test before any helper runs.
     */
    private DriveActivity a;

    /**
     * Sends a key down and then a key up, the pair a back press needs through dispatchKeyEvent.
     */
    private void back() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Checks the card drawable by its resource id, the card's gravity in its FrameLayout and the
     * banner's visibility; all three differ between the full menu and the compact settings view.
     */
    private void assertCard(int background, int gravity, int banner) {
        View card = a.findViewById(R.id.menu_card);
        assertEquals(background, shadowOf(card.getBackground()).getCreatedFromResId());
        assertEquals(gravity, ((FrameLayout.LayoutParams) card.getLayoutParams()).gravity);
        assertEquals(banner, shown(R.id.menu_banner));
    }

    /** Action, data and package of the activity a click starts. */
    private String open(int id) {
        a.findViewById(id).performClick();
        Intent intent = shadowOf(a.getApplication()).getNextStartedActivity();
        // A share goes through a chooser, so the wrapped intent is unpacked and the last
        // space-separated word of its text is kept; the check then sees the link and not the
        // message before it.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            return intent.getAction() + " " + intent.getType() + " " + text.substring(text.lastIndexOf(' ') + 1);
        }
        // Other links report their data and target package; the package prints as null when none
        // is set.
        return intent.getAction() + " " + intent.getDataString() + " " + intent.getPackage();
    }

    @Test
    public void menuAndSettingsOpenAndBackClosesOneLayerAtATime() {
        a = Drive.start().get();
        a.findViewById(R.id.menu_button).performClick();
        assertEquals(View.VISIBLE, shown(R.id.menu));
        // Opening the menu also shows the about panel.
        assertEquals(View.VISIBLE, shown(R.id.about_panel));
        assertCard(R.drawable.card_bg, Gravity.TOP, View.VISIBLE);
        a.findViewById(R.id.menu_settings).performClick();
        assertEquals(View.VISIBLE, shown(R.id.settings));
        assertEquals(View.GONE, shown(R.id.menu_items));
        assertEquals(View.GONE, shown(R.id.menu_settings));
        // In settings, the card switches to the compact drawable, moves to the bottom and hides
        // the banner.
        assertCard(R.drawable.card_bg_compact, Gravity.BOTTOM, View.GONE);

        // menu_back hides the about panel but leaves settings up.
        a.findViewById(R.id.menu_back).performClick();
        assertEquals(View.GONE, shown(R.id.about_panel));
        assertEquals(View.VISIBLE, shown(R.id.settings));
        // Back closes only settings and returns to the full menu layout.
        back();
        assertEquals(View.GONE, shown(R.id.settings));
        assertEquals(View.VISIBLE, shown(R.id.menu_items));
        assertEquals(View.VISIBLE, shown(R.id.menu));
        assertCard(R.drawable.card_bg, Gravity.TOP, View.VISIBLE);
        // The registered back callback closes the menu itself without moving the task.
        a.backCallback.onBackInvoked();
        assertEquals(View.GONE, shown(R.id.menu));
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // With nothing open, back moves the task to the background.
        back();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void closeButtonsAndTheSettingsArrow() {
        a = Drive.start().get();
        a.findViewById(R.id.menu_button).performClick();
        a.findViewById(R.id.menu_settings).performClick();
        // Closing settings leaves the menu showing.
        a.findViewById(R.id.settings_close).performClick();
        assertEquals(View.GONE, shown(R.id.settings));
        assertEquals(View.VISIBLE, shown(R.id.menu));
        a.findViewById(R.id.about_close).performClick();
        assertEquals(View.GONE, shown(R.id.about_panel));
        a.findViewById(R.id.menu_settings).performClick();
        // menu_close hides both the menu and settings at once.
        a.findViewById(R.id.menu_close).performClick();
        assertEquals(View.GONE, shown(R.id.menu));
        assertEquals(View.GONE, shown(R.id.settings));
    }

    @Test
    public void linksStartTheirIntentsOrSayWhenNothingTakesThem() {
        a = Drive.start().get();
        // Without activity checking, every click starts its intent; the rate link targets the
        // store app's package directly.
        String rate = "android.intent.action.VIEW market://details?id=uz.xarita com.android.vending";
        String share = "android.intent.action.SEND text/plain " + STORE;
        String mail = "android.intent.action.SENDTO mailto:support@app.example null";
        String channel = "android.intent.action.VIEW https://t.me/example_channel null";
        String chat = "android.intent.action.VIEW https://t.me/example_chat null";
        // The menu button and the about panel button for the same link must give identical
        // intents.
        assertEquals(rate, open(R.id.menu_rate));
        assertEquals(rate, open(R.id.about_rate));
        assertEquals(share, open(R.id.menu_share));
        assertEquals(share, open(R.id.about_share));
        assertEquals(mail, open(R.id.menu_write));
        assertEquals(mail, open(R.id.about_write));
        assertEquals(channel, open(R.id.menu_channel));
        assertEquals(channel, open(R.id.contact_group));
        assertEquals(chat, open(R.id.menu_chat));
        assertEquals(chat, open(R.id.about_group));
        assertEquals("android.intent.action.VIEW https://app.example/maxfiylik/ null", open(R.id.contact_privacy));

        // The data sources button opens an alert dialog, checked here by its title.
        a.findViewById(R.id.menu_sources).performClick();
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sources.isShowing());
        assertEquals("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445",
                shadowOf(sources).getTitle().toString());

        // Only a browser for the store page: the rate button falls back to it.
        ShadowApplication app = shadowOf(a.getApplication());
        // From here on, only activities with resolve info can start, and the only one added is a
        // browser for the store page.
        app.checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
        assertEquals("android.intent.action.VIEW " + STORE + " null", open(R.id.menu_rate));
        // With no mail app present, the write button shows the address in a toast instead.
        a.findViewById(R.id.menu_write).performClick();
        assertEquals("support@app.example", ShadowToast.getTextOfLatestToast());
        // The share and privacy links find no activity and show FAILED.
        a.findViewById(R.id.menu_share).performClick();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.contact_privacy).performClick();
        // Three toasts were shown: the address, the share failure and the privacy failure.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        // None of the failed clicks queued an activity.
        assertEquals(null, app.getNextStartedActivity());
    }
}
