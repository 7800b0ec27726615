/*
 * Chooses between two voice output back ends, a media player (AudioPlayer) and a SoundPool
 * (SoundPoolUtil), and sends spoken prompts to whichever one is active. The static playerType and
 * apiLevel decide the back end: applySettings sets them from user settings, and setPlayerType
 * changes them at run time. Type 1 uses AudioPlayer with apiLevel as its stream type, and any
 * other value uses SoundPoolUtil. Each switch releases the inactive back end before starting the
 * other. speak scales the volume from settings and then plays a matched voice key, asks
 * TtsCacheManager for synthesized audio, or hands the text to SoundPoolUtil.
 */
package app.util;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.aldanix.nav.bean.UserSettingsData;

import app.guide.TrafficLightHelper;

public final class AudioUtil {
    private static final String TAG = "AudioUtil";

    private AudioUtil() {

    }

    public static final AudioUtil instance = new AudioUtil();

    /**
     * Static and shared by every caller. A value of 1 selects AudioPlayer, and any other value
     * selects SoundPoolUtil. The instance methods read and write these same statics.
     */
    public static int playerType = 1;
    public static int apiLevel = 1;
    /**
     * Passed as the voice argument to every TTS request made here, and to those made by
     * SoundPoolUtil through getTtsVoice.
     */
    public static int ttsVoice;
    /**
     * When no settings exist, falls back to the media player with api level 2, which differs from
     * the field initializer of 1.
     */
    public static void applySettings() {
        UserSettingsData data = UserSettingsManager.getInstance().getSettings();
        if (data != null) {
            playerType = data.getVoice().getPlayer_type();
            apiLevel = data.getVoice().getApi_level();
            AppLog.logError(TAG, "init player:" + playerType + " api: " + apiLevel);
        } else {
            playerType = 1;
            apiLevel = 2;
            AppLog.logError(TAG, "init player default:" + playerType + " api: " + apiLevel);
        }
        // Only one back end holds resources at a time, because the other one is released before
        // this one starts.
        if (playerType == 1) {
            SoundPoolUtil.release();
            AudioPlayer.getInstance().setStreamType(apiLevel);
            AudioPlayer.getInstance().initPlayer();
        } else {
            AudioPlayer.getInstance().releasePlayer();
            SoundPoolUtil.initialize();
        }

    }

    public int getTtsVoice() {
        return ttsVoice;
    }

    /**
     * Returns early when both values match, so nothing is released and re-created. Changing only
     * mediaApi, for example from (1,2) to (1,3), passes this check. It then releases and
     * reinitializes the media player after setStreamType.
     */
    public void setPlayerType(int type, int mediaApi) {
        if (playerType == type && apiLevel == mediaApi) {
            AppLog.logError(TAG, "设置相同播放器类型return:" + playerType);
            return;
        }
        playerType = type;
        apiLevel = mediaApi;
        if (type == 1) {
            AppLog.logError(TAG, "切换到播放器: mediaApi:" + mediaApi);
            SoundPoolUtil.release();
            AudioPlayer.getInstance().setStreamType(mediaApi);
            AudioPlayer.getInstance().releasePlayer();
            AudioPlayer.getInstance().initPlayer();
        } else {
            AppLog.logError(TAG, "切换到播放器: soundpool");
            AudioPlayer.getInstance().releasePlayer();
            SoundPoolUtil.initialize();
        }
    }
    /**
     * Empty text or a missing application context return silently. The settings volume is divided
     * by 100, so a setting of 80 plays at 0.8f.
     */
    public static void speak(String ttsMsg) {
        if (TextUtils.isEmpty(ttsMsg)) {
            return;
        }
        Application app = AppContext.getContext();
        if (app == null) {
            return;
        }
        UserSettingsData data = UserSettingsManager.getInstance().getSettings();
        float volume = data.getVoice().getVolume() / 100f;
        if (playerType == 1) {
            AppLog.logDebug(TAG, "speak media: ttsMsg:" + ttsMsg);
            String voiceKey = TrafficLightHelper.toVoiceKey(ttsMsg);
            // An empty key means no prerecorded prompt matched, so the text goes to TTS.
            // AudioPlayer then gets an empty key plus the returned file path. Otherwise it gets
            // the key with an empty path.
            if (voiceKey.length() == 0) {
                TtsCacheManager.Companion.getInstance(app).getTtsAudioAsync(ttsMsg, ttsVoice, new TtsCacheManager.TtsAudioCallback() {
                    @Override
                    public void onSuccess(String ttsPath) {
                        AudioPlayer.getInstance().speak("", ttsPath, volume);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("TTS", "获取失败", e);
                    }

                });
            } else {
                AudioPlayer.getInstance().speak(voiceKey, "", volume);
            }
        } else {
            AppLog.logDebug(TAG, "speak sound: ttsMsg:" + ttsMsg);
            // The SoundPool branch does its own asset lookup and its own TTS fallback.
            SoundPoolUtil.play(ttsMsg, volume);
        }
    }
}
