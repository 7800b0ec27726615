/*
 * Plays voice prompts through one shared MediaPlayer. A prompt comes either from a bundled asset
 * named audio/<message>.MP3 or from a file path, and it is routed by the voice track in the user
 * settings. initPlayer must run first, because playFile does nothing while mediaPlayer is null.
 * playFile resets the player, sets routing, source and volume, prepares synchronously, then posts
 * the start 200 ms later on the main handler. The completion listener then either plays the next
 * playlist entry or abandons audio focus. The prepared, playing and playlist fields are shared by
 * these callbacks and the public calls.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayer {
    public static AudioPlayer instance;
    public MediaPlayer mediaPlayer;
    public boolean prepared = false;
    public boolean playing = false;
    /**
     * Defaults to 1, so playFile takes the setAudioStreamType path until setStreamType stores
     * another value.
     */
    public int streamType = 1;

    public AudioManager audioManager = null;
    public Context context = null;
    public DurationCache durationCache = null;

    /**
     * Holds asset message names; playNextInPlaylist increments playlistIndex before reading it, so
     * the entry at index 0 must already have been played by the caller.
     */
    public List<String> playlist = new ArrayList<>();
    public int playlistIndex = 0;
    public boolean playlistMode = false;


    public AudioPlayer() {
    }

    /**
     * Synchronized, so two threads making the first call cannot each build their own instance.
     */
    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
     * leaving playlist mode ends the sequence instead of moving on.
     */
    private boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.logError("MediaPlayerUtil", "MediaPlayer Error: what=" + what + ", extra=" + extra);
        resetPlayer();

        prepared = false;
        playing = false;

        if (playlistMode) {
            playlistMode = false;
        }

        return true;
    }

    /**
     * In playlist mode, audio focus stays held between clips; only a standalone clip gives it up
     * here.
     */
    private void onCompletion(MediaPlayer mp) {
        AppLog.logDebug("MediaPlayerUtil", "Playback completed");
        playing = false;
        if (playlistMode) {
            playNextInPlaylist();
        } else {
            AudioFocusHelper.getInstance().abandonFocus();
        }
    }

    /**
     * Takes focus just before start; when preTime is positive, focus is released preTime ms later.
     * For example, 1500 releases it 1.5 s after playback begins.
     */
    private void startPlayback(Context context, String ttsMsg, float volume, long preTime) {
        try {
            if (mediaPlayer != null) {
                AudioFocusHelper.getInstance().requestFocus(context);
                mediaPlayer.start();
                playing = true;

                AppLog.logDebug("MediaPlayerUtil", "Playing: " + ttsMsg + " Volume: " + volume);
                if (preTime > 0) {
                    ThreadUtils.getMainHandler().postDelayed(() -> AudioFocusHelper.getInstance().abandonFocus(), preTime);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current level divided by the maximum for the configured track, e.g. 6 of 15
     * gives 0.4; returns 0 when the maximum is 0 and -1 if reading fails.
     */
    public float getVolumeFraction(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        try {
            int track = UserSettingsManager.getInstance().getSettings().getVoice().getTrack();
            int cur = audioManager.getStreamVolume(track);
            int max = audioManager.getStreamMaxVolume(track);
            if (max == 0) {
                return 0;
            } else {
                float f = (float) cur / max;
                AppLog.logError("leihao", "get: cur:" + cur + " max:" + max + " volum:" + f);
                return f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Leaves mediaPlayer null when no context is available, which makes playFile a no-op;
     * durationCache is built only on the first successful call.
     */
    public void initPlayer() {
        try {
            context = AppContext.getContext();
            if (context == null) {
                return;
            }

            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this::onError);
            mediaPlayer.setOnCompletionListener(this::onCompletion);

            if (durationCache == null) {
                durationCache = new DurationCache(AppContext.getContext());
            }

            AppLog.logDebug("MediaPlayerUtil", "MediaPlayer initialized");
        } catch (Exception e) {
            AppLog.logError("MediaPlayerUtil", "Init failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Leaving playlist mode here means the completion of this clip abandons focus instead of
     * advancing.
     */
    public synchronized void speak(String ttsMsg, String voiceFilePath, float volume) {
        playlistMode = false;
        playlist.clear();
        playFile(ttsMsg, voiceFilePath, volume);
    }

    public final void playFile(String voiceMsg, String voiceFilePath, float volume) {
        // Returns silently when the player is not initialized or when both the message and the
        // path are empty.
        if (mediaPlayer == null || (TextUtils.isEmpty(voiceMsg) && TextUtils.isEmpty(voiceFilePath))) {
            return;
        }

        try {
            // Brings the player back to its idle state, which setDataSource requires, and stops
            // any clip still playing.
            resetPlayer();
            Context context = AppContext.getContext();
            if (context == null) {
                return;
            }
            // The same track value serves as the stream type in the legacy branch and as the usage
            // in the AudioAttributes branch.
            int track = UserSettingsManager.getInstance().getSettings().getVoice().getTrack();
            // 1：使用旧版流类型，否则使用 AudioAttributes
            if (streamType == 1) {
                try {
                    mediaPlayer.setAudioStreamType(track);
                } catch (Exception e) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    ToastUtil.showToast("usage error");
                }
            } else {
                try {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(track)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                        mediaPlayer.setAudioAttributes(audioAttributes);
                } catch (Exception e) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    mediaPlayer.setAudioAttributes(audioAttributes);
                    ToastUtil.showToast("usage error");
                }
            }

            // A message takes priority over the path. For "turn_left" the asset
            // audio/turn_left.MP3 is opened, and voiceFilePath is overwritten so that the log and
            // the duration lookup use the asset path.
            if (!TextUtils.isEmpty(voiceMsg)) {
                voiceFilePath = "audio/" + voiceMsg + ".MP3";
                AssetFileDescriptor afd = context.getAssets().openFd(voiceFilePath);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(voiceFilePath);
            }

            AppLog.logDebug("MediaPlayerUtil", "speak media: ttsMsg:" + voiceMsg + ":file:" + voiceFilePath);

            mediaPlayer.setVolume(volume, volume);
            // prepare() runs synchronously and blocks the calling thread until the source is
            // ready.
            mediaPlayer.prepare();
            prepared = true;

            long preTime = durationCache.getDuration(voiceFilePath);

            // Clears everything pending on the main handler, including an earlier delayed start or
            // focus release, so only this clip's start remains queued.
            ThreadUtils.getMainHandler().removeCallbacksAndMessages(null);
            ThreadUtils.getMainHandler().postDelayed(() -> startPlayback(context, voiceMsg, volume, preTime), 200);
        } catch (IOException e) {
            AppLog.logError("MediaPlayerUtil", "Play failed: " + e.getMessage());
            prepared = false;

            if (playlistMode) {
                playNextInPlaylist();
            }
        }
    }

    /**
     * Recomputes the volume from the stream level before each clip. Passing an empty path makes
     * playFile use the asset named by the entry. Past the last entry, the index returns to 0 and
     * focus is released.
     */
    public final void playNextInPlaylist() {
        if (playlist != null && !playlist.isEmpty()) {
            playlistIndex++;
            if (playlistIndex < playlist.size()) {
                AppLog.logDebug("MediaPlayerUtil", "speak media: ttsMsg=size:" + playlist.size() + ":" + playlist.get(playlistIndex));
                float volume = getVolumeFraction(context);
                playFile(playlist.get(playlistIndex), "", volume);
            } else {
                AppLog.logDebug("MediaPlayerUtil", "Playlist completed");
                playlistMode = false;
                playlistIndex = 0;
                AudioFocusHelper.getInstance().abandonFocus();
            }
        }
    }

    /**
     * Listeners are detached first so stopping or releasing cannot trigger onError or
     * onCompletion; the finally block nulls the player even if release throws.
     */
    public synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                AudioFocusHelper.getInstance().abandonFocus();

                AppLog.logDebug("MediaPlayerUtil", "MediaPlayer released");
            } catch (Exception e) {
                AppLog.logWarn("MediaPlayerUtil", "Error releasing MediaPlayer: " + e.getMessage());
            } finally {
                mediaPlayer = null;
                prepared = false;
                playing = false;
            }
        }
    }

    /**
     * If stop or reset throws, the player is discarded and a fresh one is built with its listeners
     * attached again.
     */
    public void resetPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    playing = false;
                }
                mediaPlayer.reset();
                AudioFocusHelper.getInstance().abandonFocus();
                prepared = false;
            } catch (Exception e) {
                AppLog.logWarn("MediaPlayerUtil", "Reset failed, recreating MediaPlayer");
                releasePlayer();
                initPlayer();
            }
        }
    }

    /**
     * 设置播放流类型（1 时使用 setAudioStreamType，否则使用 AudioAttributes）
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * Rounds fraction times the maximum level. With a maximum of 15, 0.03 gives round(0.45) = 0,
     * which is raised to 1 so that a nonzero fraction is never silent; 0 still mutes.
     */
    public void setVolume(Context context, float fraction) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        try {
            int track = UserSettingsManager.getInstance().getSettings().getVoice().getTrack();
            int max = audioManager.getStreamMaxVolume(track);

            // 计算基础音量等级
            int volume = Math.round(max * fraction);

            // 保底逻辑：确保有音量时至少保证1级
            if (fraction > 0 && volume == 0) {
                volume = 1;
            }
            audioManager.setStreamVolume(track, volume, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
