/*
 * Receives the result of a TTS request started by SoundPoolUtil.play and feeds the returned audio
 * file into the same pool. onSuccess looks up or starts loading the file's sound id on the
 * callback's thread, then posts to the main handler. There the sound plays if it is ready, or
 * waits in the pending maps until onLoadComplete plays it. Empty paths and errors are reported to
 * the playback listener on the main thread.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public final class TtsCallback implements TtsCacheManager.TtsAudioCallback {
    /**
     * The original prompt text, used in error reports; volume is carried through to playback.
     */
    public final String text;
    public final float volume;

    public TtsCallback(String text, float volume) {
        this.text = text;
        this.volume = volume;
    }

    public static void notifyTtsUnavailable(String text) {
        if (SoundPoolUtil.getPlaybackListener() != null) {
            SoundPoolUtil.getPlaybackListener().onError(text, "TTS 音频获取失败");
        }
    }

    /**
     * A null or -1 id is reported as a load error. Because getOrLoadSoundId returns null for a
     * file still loading, a second request for the same file during its load ends here.
     */
    public static void playTtsReady(Integer ttsId, String ttsPath, float volume, final String text) {
        if (ttsId != null && ttsId != -1) {
            SoundPoolUtil soundPoolUtil = SoundPoolUtil.instance;
            if (SoundPoolUtil.isSoundReady(soundPoolUtil, ttsId)) {
                SoundPoolUtil.playReadySound(soundPoolUtil, ttsId, ttsPath, volume);
            } else {
                // Parked under the new id with the file path as its text, so onLoadComplete plays
                // it and reports that path.
                SoundPoolUtil.getPendingTexts().put(ttsId, ttsPath);
                SoundPoolUtil.getPendingVolumes().put(ttsId, Float.valueOf(volume));
                if (SoundPoolUtil.getPlaybackListener() != null) {
                    SoundPoolUtil.getPlaybackListener().onPending(ttsPath);
                }
            }
        } else if (SoundPoolUtil.getPlaybackListener() != null) {
            SoundPoolUtil.getPlaybackListener().onError(text, "TTS 音频加载失败");
        }
    }

    @Override
    public void onError(Exception error) {
        Log.e("TTS", "获取失败", error);
        SoundPoolUtil.getHandler().post(() -> notifyTtsUnavailable(text));
    }

    @Override
    public void onSuccess(final String ttsPath) {
        if (TextUtils.isEmpty(ttsPath)) {
            AppLog.logWarn(SoundPoolUtil.TAG, "TTS audio not available: " + text);
            SoundPoolUtil.getHandler().post(() -> notifyTtsUnavailable(text));
            return;
        }
        // Looked up before the post, so the load starts without waiting for the main thread.
        final Integer ttsId = SoundPoolUtil.lookupSoundId(SoundPoolUtil.instance, ttsPath);
        SoundPoolUtil.getHandler().post(() -> playTtsReady(ttsId, ttsPath, volume, text));
    }
}
