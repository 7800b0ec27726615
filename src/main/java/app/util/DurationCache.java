/*
 * Measures the playback length of bundled asset files with MediaPlayer and memoises each result by
 * asset path. getDuration serves repeats from the map and calls readDuration only on a miss, and
 * every result, including the 0 returned on failure, is stored.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DurationCache {

    public final Context context;
    
    /**
     * Grows by one entry per distinct path and is never trimmed; insertion order is kept by
     * LinkedHashMap.
     */
    public final Map<String, Long> durationMap;

    public DurationCache(Context context) {
        this.durationMap = new LinkedHashMap<>();
        this.context = context;
    }

    /**
     * A path that failed once stays cached as 0, so it is not opened again on later calls.
     */
    public final long getDuration(String filePath) {
        Long duration = durationMap.get(filePath);
        if (duration != null) {
            return duration;
        }
        long result = readDuration(filePath);
        durationMap.put(filePath, result);
        return result;
    }

    /**
     * Returns MediaPlayer's duration in milliseconds; the finally block releases the player and
     * closes the descriptor on both the success and failure paths.
     */
    public final long readDuration(String filePath) {
        MediaPlayer mediaPlayer = null;
        AssetFileDescriptor afd = null;
        try {
            afd = this.context.getAssets().openFd(filePath);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            // asset could not be opened or prepared: duration falls back to 0
        } finally {

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception e) {
                    // nothing more to release
                }
            }

        }

        return 0L;
    }

}
