/*
 * Plays navigation prompts through a SoundPool limited to one stream, preferring clips under
 * assets/audio and falling back to TTS audio files. initialize creates the pool and queues a
 * background scan that loads each supported file. Each sound id is recorded in the two path/id
 * maps and in loadingIds until the pool's load callback clears it. play stops the current stream
 * and resolves the text to an asset id through several key variants. It then plays the sound,
 * parks it in the pending maps until its load completes, or requests TTS, whose callback loads and
 * plays the returned file. Because the pool reports no playback end, a delayed main-thread task
 * fires after the known duration, or after 2 seconds, and resets state and audio focus.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.guide.TrafficLightHelper;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SoundPoolUtil {

    static final String TAG = "SoundPoolUtil";

    private SoundPoolUtil() {

    }

    public static final SoundPoolUtil instance = new SoundPoolUtil();

    /**
     * Guards pool creation, release, loading and playback. onLoadComplete, isReady and
     * resolveSoundId read the concurrent maps without taking it.
     */
    public static final Object lock = new Object();
    /**
     * Keys are asset paths such as audio/x.MP3, or absolute paths of TTS files. pathBySoundId is
     * the reverse map. Both are written together and removed together when a load fails, and
     * isReady requires the id to be present in pathBySoundId.
     */
    public static final ConcurrentHashMap<String, Integer> soundIdByPath = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, String> pathBySoundId = new ConcurrentHashMap<>();
    /**
     * Caches durations in milliseconds per path; getDuration stores only positive values here.
     */
    public static final ConcurrentHashMap<String, Long> durationByPath = new ConcurrentHashMap<>();
    // Sound ids whose load has not completed yet
    public static final ConcurrentHashMap<Integer, Boolean> loadingIds = new ConcurrentHashMap<>();
    /**
     * A single thread, so asset scans and TTS requests run off the caller's thread, one at a time,
     * in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by sound id and written when a play is requested before its load completes;
     * onLoadComplete consumes the entry. Only the latest request per id is kept, and a ready sound
     * played meanwhile drops them all.
     */
    public static final ConcurrentHashMap<Integer, String> pendingPlayTexts = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, Float> pendingVolumes = new ConcurrentHashMap<>();

    /**
     * Null before initialize and after release; every use here checks it for null.
     */
    public static SoundPool soundPool;
    /**
     * Set to true as soon as the pool exists and the asset scan is queued, before any load has
     * finished.
     */
    public static boolean initialized;

    public static Runnable stopTask;
    public static DurationCache durationCache;
    /**
     * -1 means nothing is playing; a value above 0 is the stream returned by SoundPool.play.
     */
    public static int currentStreamId = -1;
    public static String currentText = null;
    public static PlaybackListener playbackListener;
    public static float volume = 1.0f;
    public static InitListener initListener;

    /**
     * Matched case-sensitively against "." plus the extension, so a file ending in .Mp3 is
     * skipped.
     */
    public static final Set<String> supportedExtensions = SetsKt.setOf(new String[]{
            ".mp3", ".MP3", ".wav", ".WAV", ".ogg", ".OGG"
    });

    /**
     * onPending fires when a sound exists but is still loading, and onTtsStart when no asset
     * matched. onPlayStop fires only from the timed stop, never when a prompt is interrupted.
     */
    public interface PlaybackListener {
        void onPlayStart(String text);
        void onPlayStop(String text);
        void onTtsStart(String text);
        void onPending(String text);
        void onError(String text, String error);

        void onSoundLoaded(String path);
    }

    /**
     * The count passed to onLoaded is the number of loads started, not finished.
     */
    public interface InitListener {
        void onLoaded(int count);

        void onFailed(String error);
    }

    public static void initialize() {
        initialize(null);
    }

    /**
     * Rebuilds when either the flag is false or the pool is null. The listener is stored only on a
     * fresh start. When the pool is already initialized, the listener is called at once with the
     * current map size, which also counts loaded TTS files. If creation throws, initialized stays
     * false, so the next play tries again.
     */
    public static void initialize(InitListener listener) {
        synchronized (lock) {
            if (!initialized || soundPool == null) {
                initListener = listener;
                try {
                    instance.createSoundPool();
                    instance.loadAssets();
                    initialized = true;
                    AppLog.logDebug(TAG, "SoundPool initialization started");
                } catch (Exception e) {
                    AppLog.logError(TAG, "Failed to initialize SoundPool: " + e.getMessage());
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailed(e.getMessage() != null ? e.getMessage() : "初始化失败");
                    }
                }
            } else {
                AppLog.logDebug(TAG, "SoundPool already initialized");
                if (listener != null) {
                    listener.onLoaded(soundIdByPath.size());
                }
            }
        }
    }

    /**
     * Stops whatever is playing first, so a new prompt always cuts off the previous one.
     */
    public static void play(final String text, final float volume) {
        if (TextUtils.isEmpty(text)) {
            AppLog.logWarn(TAG, "Text is empty");
            return;
        }
        synchronized (lock) {
            try {
                instance.stopPlayback();

                // Lazy start. The asset scan is only queued here, so resolveSoundId just
                // afterwards may find no asset ids yet and send the text to TTS.
                if (!initialized || soundPool == null) {
                    initialize();
                    if (soundPool == null) {
                        AppLog.logError(TAG, "SoundPool not available");
                        if (playbackListener != null) {
                            playbackListener.onError(text, "SoundPool 未初始化");
                        }
                        return;
                    }
                }

                SoundPoolUtil.volume = volume;
                Integer soundId = instance.resolveSoundId(text);
                // A null or -1 id means no asset matched.
                if (soundId != null && soundId != -1) {
                    String path = pathBySoundId.get(soundId);
                    // Falls back to the text so listeners still get a non-null name.
                    if (path == null) path = text;

                    // A sound that is still loading is parked by id. A later request for the same
                    // id replaces the text and volume stored for it.
                    if (instance.isReady(soundId)) {
                        instance.playWhenReady(soundId, path, volume);
                    } else {
                        AppLog.logDebug(TAG, "Sound is loading, pending: " + path);
                        pendingPlayTexts.put(soundId, path);
                        pendingVolumes.put(soundId, volume);
                        if (playbackListener != null) playbackListener.onPending(path);
                    }
                } else {
                    // TTS runs on the executor. TtsCallback loads the returned file and plays it
                    // through the main handler. Exceptions from starting the request are reported
                    // on the main thread.
                    AppLog.logDebug(TAG, "Assets sound not found, try TTS: " + text);
                    if (playbackListener != null) playbackListener.onTtsStart(text);
                    executor.execute(() -> {
                        try {
                            Application app = AppContext.getContext();
                            TtsCacheManager.Companion.getInstance(app)
                                    .getTtsAudioAsync(text, AudioUtil.instance.getTtsVoice(), new TtsCallback(text, volume));
                        } catch (Exception e) {
                            AppLog.logError(TAG, "TTS failed: " + text, e);
                            mainHandler.post(() -> {
                                if (playbackListener != null) {
                                    playbackListener.onError(text, e.getMessage() != null ? e.getMessage() : "TTS 异常");
                                }
                            });
                        }
                    });
                }
            } catch (Exception e) {
                AppLog.logError(TAG, "Error playing audio: " + text, e);
                if (playbackListener != null) {
                    playbackListener.onError(text, e.getMessage() != null ? e.getMessage() : "播放异常");
                }
                // Clears the stream fields and gives back any audio focus that playSound may
                // already have taken.
                instance.reset();
                AudioFocusHelper.getInstance().abandonFocus();
            }
        }
    }



    /**
     * Order matters. Playback is stopped, then the queued main-thread work is dropped, then the
     * pool is freed, and then every map is emptied so that ids from the old pool are never looked
     * up against a new one. initialized is set to false so the next initialize or play rebuilds
     * the pool.
     */
    public static void release() {
        synchronized (lock) {
            instance.stopPlayback();

            // Removes every pending post on the shared handler. That includes the stop timer and
            // any queued listener notifications from loadAssets and TTS callbacks.
            mainHandler.removeCallbacksAndMessages(null);
            stopTask = null;

            try {
                if (soundPool != null) {
                    soundPool.release();
                }
                soundPool = null;
            } catch (Exception e) {
                AppLog.logError(TAG, "Release failed", e);
            }

            soundIdByPath.clear();
            pathBySoundId.clear();
            durationByPath.clear();
            loadingIds.clear();

            pendingPlayTexts.clear();
            pendingVolumes.clear();

            initialized = false;
            instance.reset();
            AppLog.logDebug(TAG, "SoundPool released");
        }
    }

    /**
     * Runs on the executor. The count reported to initListener on the main thread is the number of
     * loads started; completion arrives later through onLoadComplete.
     */
    public void loadAssets() {
        executor.execute(() -> {
            try {
                Application app = AppContext.getContext();
                if (app == null) return;
                long startTime = System.currentTimeMillis();

                List<String> assets = instance.scanAssets(app, "audio");
                AppLog.logDebug(TAG, "Found " + assets.size() + " audio files in assets/audio");

                if (assets.isEmpty()) {
                    AppLog.logWarn(TAG, "No audio files found in assets/audio");
                    mainHandler.post(() -> {
                        if (initListener != null) {
                            // An empty folder is reported as success with a count of 0.
                            initListener.onLoaded(0); // 空目录也算成功
                        }
                    });
                    return;
                }

                Ref.IntRef loadedCount = new Ref.IntRef();

                for (String assetPath : assets) {
                    // Under lock, so a release meanwhile cannot clear the maps between the load
                    // and the puts.
                    try {
                        synchronized (lock) {
                            // Paths already mapped are skipped, so a second scan over the same
                            // pool does not load duplicates.
                            if (!soundIdByPath.containsKey(assetPath)) {
                                AssetFileDescriptor afd = app.getAssets().openFd(assetPath);
                                // Priority 1. When the pool has been released, the id is -1 and
                                // the file is only logged.
                                int soundId = soundPool != null ? soundPool.load(afd, 1) : -1;
                                if (soundId != -1) {
                                    soundIdByPath.put(assetPath, soundId);
                                    pathBySoundId.put(soundId, assetPath);
                                    loadingIds.put(soundId, true);
                                    loadedCount.element++;
                                    AppLog.logDebug(TAG, "Loading assets sound: " + assetPath + ", soundId=" + soundId);
                                } else {
                                    AppLog.logError(TAG, "Failed to load assets sound: " + assetPath);
                                }
                                afd.close();
                            }
                        }
                    } catch (IOException e) {
                        AppLog.logError(TAG, "Failed to load sound: " + assetPath + ", error: " + e.getMessage());
                    }
                }

                // Created once, lazily, and kept across release.
                if (durationCache == null) {
                    durationCache = new DurationCache(AppContext.getContext());
                }

                long totalTime = System.currentTimeMillis() - startTime;
                AppLog.logDebug(TAG, "Assets sounds loading started: " + loadedCount.element + "/" + assets.size() + ", elapsed: " + totalTime + "ms");

                mainHandler.post(() -> {
                    if (initListener != null) {
                        initListener.onLoaded(loadedCount.element);
                    }
                });

            } catch (Exception e) {
                AppLog.logError(TAG, "Failed to load assets sounds", e);
                mainHandler.post(() -> {
                    if (initListener != null) {
                        initListener.onFailed(e.getMessage() != null ? e.getMessage() : "加载 assets 音频失败");
                    }
                });
            }
        });
    }

    /**
     * Walks the tree recursively. An entry with children is treated as a folder. Anything else,
     * including an empty folder, is filtered by extension. Example: "audio" lists "turn", and
     * "audio/turn" has children, so the walk recurses into it. "audio/turn/left.MP3" has none, its
     * extension gives ".MP3", and it is added. "audio/readme" has no dot, so the whole path
     * becomes the extension, which does not match.
     */
    public List<String> scanAssets(Context context, String path) {
        List<String> files = new ArrayList<>();
        try {
            String[] list = context.getAssets().list(path);
            if (list == null) return files;
            for (String item : list) {
                // An empty root avoids a leading slash.
                String fullPath = path.isEmpty() ? item : path + "/" + item;
                String[] children = context.getAssets().list(fullPath);
                if (children != null && children.length > 0) {
                    files.addAll(scanAssets(context, fullPath));
                } else {
                    String ext = StringsKt.substringAfterLast(fullPath, ".", fullPath);
                    if (supportedExtensions.contains("." + ext)) {
                        files.add(fullPath);
                    }
                }
            }
        } catch (IOException e) {
            AppLog.logError(TAG, "Failed to scan assets directory: " + path, e);
        }
        return files;
    }

    /**
     * Loads TTS files from disk under the lock. It returns null for empty input, a missing file, a
     * failed load, or an id that is already mapped but still loading. A fresh load returns its id
     * at once while still loading, so callers must check isReady before playing.
     */
    public Integer getOrLoadSoundId(String pathOrUrl) {
        synchronized (lock) {
            if (TextUtils.isEmpty(pathOrUrl)) return null;

            Integer id = soundIdByPath.get(pathOrUrl);
            if (id == null) {
                try {
                    File file = new File(pathOrUrl);
                    if (file.exists()) {
                        int newId = soundPool != null ? soundPool.load(pathOrUrl, 1) : -1;
                        if (newId != -1) {
                            soundIdByPath.put(pathOrUrl, newId);
                            pathBySoundId.put(newId, pathOrUrl);
                            loadingIds.put(newId, true);
                            AppLog.logDebug(TAG, "Loading network sound: " + pathOrUrl + ", soundId=" + newId);
                            return newId;
                        }
                    } else {
                        AppLog.logError(TAG, "Network sound file not exists: " + pathOrUrl);
                    }
                } catch (Exception e) {
                    AppLog.logError(TAG, "Failed to load network sound: " + pathOrUrl, e);
                }
                return null;
            }
            return loadingIds.containsKey(id) ? null : id;
        }
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static ConcurrentHashMap<Integer, String> getPendingTexts() {
        return pendingPlayTexts;
    }

    public static ConcurrentHashMap<Integer, Float> getPendingVolumes() {
        return pendingVolumes;
    }

    public static PlaybackListener getPlaybackListener() {
        return playbackListener;
    }

    /**
     * Static bridges that TtsCallback uses to reach the instance methods.
     */
    public static boolean isSoundReady(SoundPoolUtil instance, int soundId) {
        return instance.isReady(soundId);
    }

    public static Integer lookupSoundId(SoundPoolUtil instance, String ttsPath) {
        return instance.getOrLoadSoundId(ttsPath);
    }

    public static void playReadySound(SoundPoolUtil instance, int soundId, String ttsPath, float volume) {
        instance.playWhenReady(soundId, ttsPath, volume);
    }


    /**
     * Status 0 means success. This runs on the pool's callback thread without taking the lock. On
     * success, the id leaves loadingIds and any parked request for it plays. On failure, both
     * mappings are dropped so that a later request loads the file again or falls through to TTS.
     */
    private static void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0) {
            AppLog.logDebug(TAG, "Sound loaded successfully: sampleId=" + sampleId);
            loadingIds.remove(sampleId);


            String path = pathBySoundId.get(sampleId);
            if (path != null && playbackListener != null) {
                playbackListener.onSoundLoaded(path);
            }

            String pendingText = pendingPlayTexts.remove(sampleId);
            if (pendingText != null) {
                Float pendingVolume = pendingVolumes.remove(sampleId);
                float vol = pendingVolume != null ? pendingVolume : 1.0f;
                AppLog.logDebug(TAG, "Playing pending sound: " + pendingText);
                // Calls playSound directly rather than playWhenReady, so requests parked for other
                // ids stay pending.
                instance.playSound(sampleId, pendingText, vol);
            }
        } else {
            AppLog.logError(TAG, "Sound load failed: sampleId=" + sampleId + ", status=" + status);
            loadingIds.remove(sampleId);
            String path = pathBySoundId.get(sampleId);
            if (path != null) {
                soundIdByPath.remove(path);
                pathBySoundId.remove(sampleId);
                if (playbackListener != null) {
                    playbackListener.onError(path, "加载失败: status=" + status);
                }
            }
            pendingPlayTexts.remove(sampleId);
            pendingVolumes.remove(sampleId);
        }
    }
    /**
     * Example: id 5 is in both maps before its callback, so this returns false. After a successful
     * load it returns true. After a failed load it is gone from pathBySoundId, so this returns
     * false.
     */
    public boolean isReady(int soundId) {
        return !loadingIds.containsKey(soundId) && pathBySoundId.containsKey(soundId);
    }

    /**
     * Clears every parked request, so an older prompt waiting on another id does not start after
     * this one.
     */
    public void playWhenReady(int soundId, String path, float volume) {
        AppLog.logDebug(TAG, "Sound is ready, playing: " + path);
        pendingPlayTexts.clear();
        pendingVolumes.clear();
        playSound(soundId, path, volume);
    }

    /**
     * The duration is looked up before playing so the stop timer can be armed right away. Audio
     * focus is requested before play. A stream id of 0 or below counts as failure, which resets
     * state and gives focus back.
     */
    public void playSound(int soundId, String path, float volume) {
        synchronized (lock) {
            try {
                long duration = getDuration(path);
                currentText = path;

                Application app = AppContext.getContext();
                AudioFocusHelper.getInstance().requestFocus(app);

                int streamId = soundPool != null ? soundPool.play(soundId, volume, volume, 1, 0, 1.0f) : -1;
                if (streamId > 0) {
                    currentStreamId = streamId;
                    AppLog.logDebug(TAG, "Playing audio: " + path + ", streamId=" + streamId);
                    if (playbackListener != null) playbackListener.onPlayStart(path);

                    scheduleStop(duration);
                } else {
                    AppLog.logError(TAG, "Failed to play audio: " + path);
                    if (playbackListener != null) {
                        playbackListener.onError(path, "播放失败 (streamId=" + streamId + ")");
                    }
                    reset();
                    AudioFocusHelper.getInstance().abandonFocus();
                }
            } catch (Exception e) {
                AppLog.logError(TAG, "Error executing play", e);
                if (playbackListener != null) {
                    playbackListener.onError(path, e.getMessage() != null ? e.getMessage() : "播放异常");
                }
                reset();
                AudioFocusHelper.getInstance().abandonFocus();
            }
        }
    }

    /**
     * Tries keys in a fixed order. A non-empty voice key k is tried first as "audio/k.MP3" and
     * then as "audio/k". Next come the text itself and "audio/" plus the text. Example: for
     * "turn_left" with no voice key, the keys tried are "turn_left", "audio/turn_left",
     * "turn_left.MP3" and "audio/turn_left.MP3". Text already ending in .mp3, in any case, stops
     * after the first two. Only ".MP3" is ever appended, so .wav, .ogg and lower-case .mp3 assets
     * match only by their full path.
     */
    public Integer resolveSoundId(String text) {
        String voiceKey = TrafficLightHelper.toVoiceKey(text);
        if (!TextUtils.isEmpty(voiceKey)) {
            // The prefix test is case-sensitive, since ignoreCase is false.
            String key = StringsKt.startsWith(voiceKey, "audio/", false) ? voiceKey : "audio/" + voiceKey + ".MP3";
            Integer soundId = soundIdByPath.get(key);
            if (soundId != null && soundId != -1) {
                AppLog.logDebug(TAG, "Matched assets by NavData: " + key);
                return soundId;
            }
            String keyNoExt = StringsKt.substringBeforeLast(key, ".MP3", key);
            soundId = soundIdByPath.get(keyNoExt);
            if (soundId != null && soundId != -1) {
                AppLog.logDebug(TAG, "Matched assets by NavData (no ext): " + keyNoExt);
                return soundId;
            }
        }

        Integer soundId = soundIdByPath.get(text);
        if (soundId != null && soundId != -1) {
            AppLog.logDebug(TAG, "Matched assets by direct: " + text);
            return soundId;
        }

        String key = StringsKt.startsWith(text, "audio/", false) ? text : "audio/" + text;
        soundId = soundIdByPath.get(key);
        if (soundId != null && soundId != -1) {
            AppLog.logDebug(TAG, "Matched assets with audio/ prefix: " + key);
            return soundId;
        }

        // This suffix test ignores case.
        if (StringsKt.endsWith(text, ".MP3", true)) {
            return null;
        }

        key = text + ".MP3";
        soundId = soundIdByPath.get(key);
        if (soundId != null && soundId != -1) {
            AppLog.logDebug(TAG, "Matched assets with .MP3: " + key);
            return soundId;
        }

        key = "audio/" + text + ".MP3";
        soundId = soundIdByPath.get(key);
        if (soundId != null && soundId != -1) {
            AppLog.logDebug(TAG, "Matched assets with audio/ and .MP3: " + key);
            return soundId;
        }
        return null;
    }

    /**
     * Returns 0 when the duration is unknown. A non-positive result from DurationCache is not
     * cached, so it is asked again next time.
     */
    public long getDuration(String text) {
        Long duration = durationByPath.get(text);
        if (duration != null) return duration;

        if (durationCache != null) {
            duration = durationCache.getDuration(text);
            if (duration > 0) {
                durationByPath.put(text, duration);
                return duration;
            }
        }
        return 0L;
    }

    /**
     * Replaces any earlier timer. Example: a duration of 1500 stops after 1500 ms, while 80 or 0
     * both become 2000 ms.
     */
    public void scheduleStop(long duration) {
        if (stopTask != null) mainHandler.removeCallbacks(stopTask);
        // Fall back to 2 seconds when the duration is unknown or too short
        duration = duration > 100 ? duration : 2000L;
        stopTask = () -> onPlayCompleted();
        mainHandler.postDelayed(stopTask, duration);
    }

    /**
     * Runs on the main thread from the handler.
     */
    private static void onPlayCompleted() {
        AppLog.logDebug(TAG, "Play completed: " + currentText);
        instance.notifyPlaybackDone();
    }

    /**
     * Reports a stop only when a prompt is current, but always resets state and gives back audio
     * focus.
     */
    public void notifyPlaybackDone() {
        synchronized (lock) {
            if (currentText != null && playbackListener != null) {
                playbackListener.onPlayStop(currentText);
            }
            reset();
            AudioFocusHelper.getInstance().abandonFocus();
        }
    }

    /**
     * One stream at most. On API 21 and above it uses navigation-guidance and speech attributes;
     * older versions use STREAM_MUSIC. The load listener is what routes completions to
     * onLoadComplete.
     */
    public void createSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(attrs)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(SoundPoolUtil::onLoadComplete);
        }
    }

    /**
     * Cancels the timer without calling onPlayStop, so an interrupted prompt gets no stop
     * callback. autoPause pauses every active stream in the pool.
     */
    public void stopPlayback() {
        synchronized (lock) {
            if (stopTask != null) mainHandler.removeCallbacks(stopTask);
            stopTask = null;

            if (currentStreamId > 0) {
                try {
                    if (soundPool != null) soundPool.stop(currentStreamId);
                    AppLog.logDebug(TAG, "Stopped stream: " + currentStreamId);
                } catch (Exception e) {
                    AppLog.logError(TAG, "Stop stream failed", e);
                }
                currentStreamId = -1;
            }

            try {
                if (soundPool != null) soundPool.autoPause();
            } catch (Exception ignored) {}

            currentText = null;
        }
    }

    /**
     * Drops references only. A stop task already posted to the handler stays queued; stopPlayback
     * and release are the calls that remove it.
     */
    public void reset() {
        currentStreamId = -1;
        currentText = null;
        stopTask = null;
    }
}
