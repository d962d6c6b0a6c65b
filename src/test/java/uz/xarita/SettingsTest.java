/*
 * Robolectric tests of the settings panel: each click on a setting must save it to the app's
 * "xarita" preferences and change the labels, layers, camera or style at once. After the activity
 * is destroyed and started again, each setting must be read back. The helpers compare the loaded
 * style JSON with the day and night assets and read a layer's visibility. After every click they
 * wait until the map's style has loaded again. The last test runs the app instrumented, so two
 * simulated hours can move the sun-based theme from day to night.
 */
package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Expected state-label texts: ON and OFF in the language the app starts with here, OFF_UZ and
     * ON_UZ once Uzbek is chosen, as their uses below show.
     */
    private static final String ON = "\u0432\u043a\u043b";
    private static final String OFF = "\u0432\u044b\u043a\u043b";
    private static final String OFF_UZ = "\u045e\u0447\u0438\u049b";
    private static final String ON_UZ = "\u0451\u049b\u0438\u043b\u0433\u0430\u043d";
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("xarita", Context.MODE_PRIVATE);

    private static String text(DriveActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Which style asset the map shows. */
    private static String style(DriveActivity a) throws Exception {
        // The map's JSON is compared in full with each asset; if neither matches, the JSON itself
        // is returned so a failing assertEquals prints it.
        String json = a.map.getStyle().getJson();
        for (String name : new String[] {"style.json", "style-night.json"}) {
            try (InputStream in = a.getAssets().open(name)) {
                if (json.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8))) return name;
            }
        }
        return json;
    }

    private static String layer(DriveActivity a, String id) {
        return (String) a.map.getStyle().getLayer(id).getVisibility().getValue();
    }

    /** A click, then frames until the map's style is loaded again. */
    private static void click(DriveActivity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        Drive.until(() -> a.map != null && a.styleLoaded);
    }

    @Test
    public void everySettingAppliesAndIsReadBackOnTheNextStart() throws Exception {
        ActivityController<DriveActivity> first = Drive.start();
        DriveActivity a = first.get();
        // Each row pairs a kind's toggle with its state label. Row i must match kindKeys[i],
        // because the preference key is built from that index.
        int[][] kinds = {{R.id.kind_radar, R.id.kind_radar_state}, {R.id.kind_kamar, R.id.kind_kamar_state},
                {R.id.kind_qizil, R.id.kind_qizil_state}, {R.id.kind_polosa, R.id.kind_polosa_state},
                {R.id.kind_toxta, R.id.kind_toxta_state}, {R.id.kind_qarshi, R.id.kind_qarshi_state}};
        for (int i = 0; i < kinds.length; i++) {
            String key = "kind_" + DriveActivity.kindKeys[i];
            click(a, kinds[i][0]);
            // Each getBoolean default is the opposite of the expected value, so a key that was
            // never written fails the check.
            assertFalse(prefs.getBoolean(key, true));
            assertEquals(OFF, text(a, kinds[i][1]));
            click(a, kinds[i][0]);
            assertTrue(prefs.getBoolean(key, false));
            assertEquals(ON, text(a, kinds[i][1]));
        }
        // Choosing highway also turns kind_toxta and kind_qizil off, both in the preferences and
        // on their labels.
        click(a, R.id.road_highway);
        assertTrue(prefs.getBoolean("highway", false));
        assertFalse(prefs.getBoolean("kind_toxta", true) || prefs.getBoolean("kind_qizil", true));
        assertEquals(OFF, text(a, R.id.kind_toxta_state));
        assertEquals(OFF, text(a, R.id.kind_qizil_state));
        // kind_kamar, left on by the loop, is turned off here and is checked only after the
        // restart. charger-dots stays hidden until car_hybrid sets electric.
        click(a, R.id.kind_kamar);
        assertEquals("none", layer(a, "charger-dots"));
        click(a, R.id.car_hybrid);
        assertTrue(prefs.getBoolean("electric", false));
        assertEquals("visible", layer(a, "charger-dots"));
        click(a, R.id.three_d);
        assertTrue(prefs.getBoolean("three_d", false));
        assertEquals(58.0, a.map.getCameraPosition().tilt, 0.0);
        // charger-dots is still visible after the switch to the night style, so layer settings are
        // applied again to the new style.
        click(a, R.id.theme_night);
        assertEquals("night", prefs.getString("theme", ""));
        assertEquals("style-night.json", style(a));
        assertEquals("visible", layer(a, "charger-dots"));
        click(a, R.id.lang_uz);
        assertEquals("uz", prefs.getString("lang", ""));
        assertEquals("\u0421\u043e\u0437\u043b\u0430\u0448", text(a, R.id.settings_title));
        assertEquals("\u043a\u043c/\u0441", text(a, R.id.speed_unit));
        assertEquals(OFF_UZ, text(a, R.id.kind_toxta_state));
        assertEquals(ON_UZ, text(a, R.id.kind_radar_state));
        click(a, R.id.sound);
        // The first activity is destroyed before the second starts, so the second can only get
        // these settings from the preferences.
        first.pause().stop().destroy();

        DriveActivity b = Drive.start().get();
        assertTrue(DriveActivity.isUzbek);
        assertEquals("\u0421\u043e\u0437\u043b\u0430\u0448", text(b, R.id.settings_title));
        assertEquals(OFF_UZ, text(b, R.id.kind_kamar_state));
        assertEquals(OFF_UZ, text(b, R.id.kind_toxta_state));
        assertTrue(text(b, R.id.road_text).startsWith("\u0422\u0440\u0430\u0441\u0441\u0430."));
        assertEquals("style-night.json", style(b));
        assertEquals("visible", layer(b, "charger-dots"));
        assertEquals(R.drawable.ic_sound_off, shadowOf(b.soundButton.getDrawable()).getCreatedFromResId());
        Drive.idleFor(1000);
        // A moving fix after the restart still leaves the 3D tilt at 58.
        Drive.send(Drive.fix(LocationManager.GPS_PROVIDER, 41.2950, 69.2790, 15f, 0f));
        Drive.idleFor(200);
        assertEquals(58.0, b.map.getCameraPosition().tilt, 0.0);
    }

    /**
     * Each "other" button undoes its counterpart. City clears highway and turns every kind back
     * on, petrol hides charger-dots, flat sets tilt 0, day loads style.json, and lang_ru changes
     * the title.
     */
    @Test
    public void cityAndTheOtherButtonsUndoTheirChoice() throws Exception {
        prefs.edit().putString("lang", "uz").commit();
        DriveActivity a = Drive.start().get();
        click(a, R.id.road_highway);
        click(a, R.id.road_city);
        assertFalse(prefs.getBoolean("highway", true));
        for (String key : DriveActivity.kindKeys) assertTrue(prefs.getBoolean("kind_" + key, false));
        assertTrue(text(a, R.id.road_text).startsWith("\u0428\u0430\u04b3\u0430\u0440."));
        click(a, R.id.car_hybrid);
        click(a, R.id.car_petrol);
        assertFalse(prefs.getBoolean("electric", true));
        assertEquals("none", layer(a, "charger-dots"));
        click(a, R.id.three_d);
        click(a, R.id.flat);
        assertFalse(prefs.getBoolean("three_d", true));
        assertEquals(0.0, a.map.getCameraPosition().tilt, 0.0);
        click(a, R.id.theme_night);
        click(a, R.id.theme_day);
        assertEquals("day", prefs.getString("theme", ""));
        assertEquals("style.json", style(a));
        click(a, R.id.lang_ru);
        assertEquals("ru", prefs.getString("lang", ""));
        assertEquals("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", text(a, R.id.settings_title));
    }

    /** Instrumented, the app reads Robolectric's clock (ShadowSystem), so time can pass. */
    @Test
    @Config(instrumentedPackages = "uz.xarita")
    public void autoThemeFollowsTheSunAtTheSavedPlaceAndTheClockTickRechecksIt() throws Exception {
        // Hours since UTC midnight on Robolectric's clock. At 15 degrees of longitude per hour,
        // this gives the longitude whose solar time is 17:00. For example, 12.0 h gives (17 - 12)
        // * 15 = 75, and 0.0 h gives 255, which wraps to -105. The doubles are stored as long bits
        // because SharedPreferences has no double type.
        double utcHours = (ShadowSystem.currentTimeMillis() % 86400000L) / 3600000.0;
        double lng = (17 - utcHours) * 15;
        if (lng > 180) lng -= 360;
        if (lng < -180) lng += 360;
        // On the equator, where it is 17:00 by the sun now: day for one more hour.
        prefs.edit().putLong("sun_lat", Double.doubleToLongBits(0.0))
                .putLong("sun_lng", Double.doubleToLongBits(lng)).commit();
        DriveActivity a = Drive.start().get();
        click(a, R.id.theme_auto);
        assertEquals("auto", prefs.getString("theme", ""));
        assertEquals("style.json", style(a));
        // Two simulated hours later it is 19:00 by the sun at that place, and the night style
        // loads without any click.
        Drive.idleFor(2 * 3600 * 1000L);
        Drive.until(() -> a.map != null && a.styleLoaded);
        assertEquals("style-night.json", style(a));
    }
}
