/*
 * Wraps Android audio focus for the app's voice output, deciding from mixType whether to request
 * focus at all and which transient kind to ask for. requestFocus picks the API by SDK level and
 * stores the result in the static lastFocusState, which the focus listener later overwrites as
 * focus is gained or lost. Gains and losses are forwarded to the registered callbacks as a
 * boolean. setMixType abandons any held focus, so the next requestFocus call asks again under the
 * new type.
 */
package app.util;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AudioFocusHelper {

    /**
     * Shared across instances; holds the last AudioManager result or focus-change code, and keeps
     * its old value when a request throws.
     */
    public static int lastFocusState = 0;
    public static AudioFocusHelper INSTANCE = new AudioFocusHelper();

    /**
     * Set only inside requestFocus, so abandonFocus does nothing until a request has run with
     * mixType other than 2.
     */
    public AudioManager audioManager;

    // 1: exclusive transient focus, 2: no focus requested, otherwise transient focus that lets others duck
    public int mixType = 2;

    public static AudioFocusHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns AUDIOFOCUS_NONE without contacting the system when mixType is 2; otherwise returns
     * the request result, or the previous lastFocusState if anything in the request throws.
     */
    public int requestFocus(Context context) {

        if (mixType == 2) {
            return AudioManager.AUDIOFOCUS_NONE;
        }
        
        try {
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // The track setting is passed as the stream type only below Android O; on O and above
            // it is only logged.
            int usage = UserSettingsManager.getInstance().getSettings().getVoice().getTrack();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // mixType 1 asks for exclusive transient focus, and any other value except 2 asks
                // for transient focus that lets other apps duck.
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(mixType == 1 ?
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setOnAudioFocusChangeListener(focusChangeListener)
                        .build();
                AudioFocusHelper.lastFocusState = audioManager.requestAudioFocus(audioFocusRequest);
                AppLog.logDebug("AudioFocusHelper", "requestAudioFocus >=26: " + lastFocusState + "--mixType:" + mixType + "-usage:" + usage);
            } else {
                AudioFocusHelper.lastFocusState = audioManager.requestAudioFocus(focusChangeListener, usage, (mixType == 1 ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK));
                AppLog.logDebug("AudioFocusHelper", "requestAudioFocus <26 : " + lastFocusState + "--mixType:" + mixType + "-streamType:" + usage);
            }
            AppLog.logDebug("AudioFocusHelper", "requestAudioFocus : " + lastFocusState + "--mixType:" + mixType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastFocusState;

    }

    /**
     * Releases focus through the same listener object that was registered, which is how
     * AudioManager matches the earlier request.
     */
    public void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    /**
     * GAIN, LOSS and LOSS_TRANSIENT update lastFocusState and notify callbacks; a duckable loss is
     * only logged, so callers keep playing and the state is unchanged.
     */
    public AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    AppLog.logDebug("AudioFocusHelper", "AUDIOFOCUS_GAIN");
                    lastFocusState = focusChange;
                    notifyCallbacks(true);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    AppLog.logDebug("AudioFocusHelper", "AUDIOFOCUS_LOSS");
                    lastFocusState = focusChange;
                    notifyCallbacks(false);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AppLog.logDebug("AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT");
                    lastFocusState = focusChange;
                    notifyCallbacks(false);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    AppLog.logDebug("AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };

    /**
     * Nothing in this class adds or removes entries; owners register by adding to this list
     * directly.
     */
    public List<OnFocusChangeCallback> callbacks = new ArrayList<>();

    public interface OnFocusChangeCallback {
        void onFocusChanged(boolean gain);
    }

    public void notifyCallbacks(boolean gain) {
        for (OnFocusChangeCallback callback : callbacks) {
            callback.onFocusChanged(gain);
        }
    }

    /**
     * Abandoning here keeps focus held under the old type from outliving the change.
     */
    public void setMixType(int mixType) {
        this.mixType = mixType;
        abandonFocus();
    }
}
