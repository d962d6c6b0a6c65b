/*
 * Plays queued navigation voice clips from app assets one after another. playNext takes a name
 * from queue and starts a MediaPlayer whose completion and error listeners release it and call
 * playNext again, so the chain runs until the queue empties. Then it gives up audio focus and runs
 * onIdle. stop empties the queue and releases the current player without continuing the chain.
 */
package app.drive;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;

import java.util.ArrayDeque;

import uz.xarita.DriveActivity;

public final class VoicePlayer {
    public final DriveActivity activity;
    public final android.media.AudioManager audioManager;
    public MediaPlayer player;
    /**
     * Each name maps to the asset voice/<name>.mp3.
     */
    public final ArrayDeque<String> queue = new ArrayDeque<>();
    public final AudioAttributes voiceAttrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    public DriveTask onIdle;
    public AudioFocusRequest focusRequest;

    public VoicePlayer(DriveActivity activity) {
        this.activity = activity;
        audioManager = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void stop() {
        queue.clear();
        MediaPlayer m = player;
        if (m != null) {
            player = null;
            // Detaching the listeners before release keeps this player from calling playNext and
            // restarting the chain.
            m.setOnCompletionListener(null);
            m.setOnErrorListener(null);
            m.release();
        }
    }

    public void playNext() {
        String clip = queue.poll();
        if (clip == null) {
            if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
                AudioFocusCompat.abandonFocus(audioManager, focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
            if (onIdle != null) onIdle.run();
            return;
        }
        // A clip that fails to open or prepare is skipped, because the catch releases its player
        // and descriptor and recurses to the next name; the recursion ends once the queue is empty.
        AssetFileDescriptor afd = null;
        MediaPlayer mp = null;
        try {
            afd = activity.getAssets().openFd("voice/" + clip + ".mp3");
            mp = new MediaPlayer();
            mp.setAudioAttributes(voiceAttrs);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setOnCompletionListener(new VoiceCompletionListener(this));
            mp.setOnErrorListener(new VoiceErrorListener(this));
            mp.prepare();
            // player is set only after prepare succeeds, and the listeners compare against it.
            player = mp;
            mp.start();
        } catch (Exception e) {
            if (mp != null && mp != player) mp.release();
            try {
                if (afd != null) afd.close();
            } catch (Exception ignored) {
            }
            playNext();
        }
    }
}
