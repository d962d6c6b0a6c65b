/*
 * Holds the state for an approach alert sound. It keeps a single-stream SoundPool loaded from the
 * approach.mp3 asset, flags for whether an alert is playing or pending, a main-thread Handler for
 * the repeating beep task, and the focus request in use. stop cancels that task and releases audio
 * focus.
 */
package app.drive;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import uz.xarita.DriveActivity;

public final class ApproachAlert {
    public final android.media.AudioManager audioManager;
    public boolean active;
    public final SoundPool soundPool;
    public int soundId;
    /**
     * SoundLoadListener sets this after the pool reports its load result.
     */
    public boolean loaded;
    public String pendingTag = "";
    public long alertMs = 1400;
    public final AudioAttributes alertAttrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    public AudioFocusRequest focusRequest;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TickRunnable beepTask = new TickRunnable(3, this);

    public ApproachAlert(DriveActivity activity) {
        audioManager = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A single stream means at most one alert sound plays at a time.
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(alertAttrs).build();
        soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
        // If the asset cannot be opened or loaded, soundId is set to 0.
        try {
            AssetFileDescriptor afd = activity.getAssets().openFd("approach.mp3");
            soundId = soundPool.load(afd, 1);
            afd.close();
        } catch (Exception e) {
            soundId = 0;
        }
    }

    public void stop() {
        // Returns early when nothing is playing or pending, so focus is not abandoned again.
        if (!active && pendingTag.isEmpty()) return;
        active = false;
        pendingTag = "";
        handler.removeCallbacks(beepTask);
        if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
            AudioFocusCompat.abandonFocus(audioManager, focusRequest);
        } else {
            audioManager.abandonAudioFocus(null);
        }
        // Cleared so that a later stop without a new request falls back to the legacy abandon
        // call.
        focusRequest = null;
    }
}
