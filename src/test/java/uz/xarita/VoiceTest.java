/*
 * Robolectric tests of spoken warnings and the approach beeper: simulated fixes drive north in
 * steps of 0.000135° of latitude, about 15 m, at 15 m/s one second apart. Every MediaPlayer the
 * app creates is collected through a shadow create listener, and each clip is identified by
 * matching its data source to a voice asset. The beeper counts as running only while it is active
 * and has its beepTask posted. Audio focus requests show whether speech or sonification is
 * playing.
 */
package uz.xarita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.drive.ApproachAlert;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private DriveActivity a;
    private ApproachAlert beeper;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // An asset's data source is named by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registered before Drive.start(), so players created at any point in the activity's life
        // are caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        a = Drive.start().get();
        beeper = a.approachAlert;
        audio = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void tearDown() {
        // The file-descriptor transform is static, so it is reset to keep it out of other tests.
        DataSource.reset();
    }

    /** dtMs later, a fix on lng 69.2790 heading north. */
    private static void drive(double lat, float speed, long dtMs) {
        Drive.send(Drive.later(LocationManager.GPS_PROVIDER, lat, 69.2790, speed, 0f, dtMs));
    }

    /** The voice asset a player was given. */
    private String clip(ShadowMediaPlayer player) throws Exception {
        // Each voice asset's descriptor becomes a DataSource. With the offset-based transform from
        // setUp, it equals the player's source when both start at the same offset; null means no
        // asset matched.
        for (String name : a.getAssets().list("voice")) {
            try (AssetFileDescriptor fd = a.getAssets().openFd("voice/" + name)) {
                DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                if (source.equals(player.getDataSource())) return name;
            }
        }
        return null;
    }

    private int focusContent() {
        return audio.getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getContentType();
    }

    private boolean beeping() {
        // active alone is not enough: a beep must also be posted on the handler.
        return beeper.active && beeper.handler.hasCallbacks(beeper.beepTask);
    }

    /**
     * The 12th fix starts radar_400.mp3 with speech focus. The next fix ends that player and
     * starts the beeper at an interval above 1450 and up to 1600 ms, which keeps beeping by itself
     * through three intervals. Over 22 more fixes the interval shrinks to 620–700 ms without a
     * second clip, and one fix later the beeper stops with nothing left posted.
     */
    @Test
    public void firstTargetIsVoicedOnceThenTheBeeperRunsUntilThePointIsPassed() throws Exception {
        double lat = 41.2950;
        for (int i = 0; i < 11; i++, lat += 0.000135) drive(lat, 15f, 1000);
        assertTrue(players.isEmpty());
        drive(lat, 15f, 1000);
        assertEquals(1, players.size());
        assertEquals("radar_400.mp3", clip(players.get(0)));
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, focusContent());
        assertFalse(beeper.active);

        drive(lat += 0.000135, 15f, 1000);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(beeping());
        assertEquals(AudioAttributes.CONTENT_TYPE_SONIFICATION, focusContent());
        long far = beeper.alertMs;
        assertTrue(far > 1450 && far <= 1600);
        Drive.idleFor(3 * far);
        assertTrue(beeping());

        for (int i = 0; i < 22; i++) drive(lat += 0.000135, 15f, 1000);
        assertTrue(beeping());
        assertTrue(beeper.alertMs >= 620 && beeper.alertMs < 700);
        assertEquals(1, players.size());

        drive(lat += 0.000135, 15f, 1000);
        assertFalse(beeper.active);
        assertFalse(beeper.handler.hasCallbacks(beeper.beepTask));
        assertEquals(1, players.size());
    }

    /**
     * Muting saves "mute", ends the playing clip and clears voicePlayer.player, and the next fix
     * starts no beeper. After unmuting, the next fix starts the beeper without replaying the clip.
     * Muting while beeping stops it at once, and so does a fix at speed 0.
     */
    @Test
    public void muteStopsVoiceAndBeeperAtOnceAndOnlyVoicedRadarsBeepWhileDriving() throws Exception {
        ImageView sound = a.findViewById(R.id.sound);
        double lat = 41.2950;
        for (int i = 0; i < 12; i++, lat += 0.000135) drive(lat, 15f, 1000);
        assertTrue(players.get(0).isReallyPlaying());

        sound.performClick();
        assertTrue(a.getSharedPreferences("xarita", Context.MODE_PRIVATE).getBoolean("mute", false));
        assertNull(a.voicePlayer.player);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(R.drawable.ic_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        drive(lat += 0.000135, 15f, 1000);
        assertFalse(beeper.active);

        sound.performClick();
        assertFalse(a.getSharedPreferences("xarita", Context.MODE_PRIVATE).getBoolean("mute", true));
        assertEquals(R.drawable.ic_sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        drive(lat += 0.000135, 15f, 1000);
        assertTrue(beeping());
        assertEquals(1, players.size());
        sound.performClick();
        assertFalse(beeping());
        sound.performClick();

        drive(lat += 0.000135, 15f, 1000);
        assertTrue(beeping());
        drive(lat, 0f, 1000);
        assertFalse(beeping());

        // 9 s later, 222 m before the red-light camera: voiced by its kind, and no beeper.
        drive(41.3080, 15f, 9000);
        assertEquals(2, players.size());
        assertEquals("qizil_200.mp3", clip(players.get(1)));
        drive(41.308135, 15f, 1000);
        // One fix later that clip is no longer playing.
        assertFalse(players.get(1).isReallyPlaying());
        assertFalse(beeper.active);
    }
}
