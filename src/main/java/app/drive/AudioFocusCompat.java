/*
 * Wraps the API 26+ audio focus calls that take an AudioFocusRequest. The builder requests
 * transient focus that lets other audio duck. Callers keep these calls behind an SDK check.
 */
package app.drive;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class AudioFocusCompat {
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static void requestFocus(AudioManager audioManager, AudioFocusRequest request) { audioManager.requestAudioFocus(request); }

    public static void abandonFocus(AudioManager audioManager, AudioFocusRequest request) { audioManager.abandonAudioFocusRequest(request); }
}
