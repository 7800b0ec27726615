/*
 * Carries one progress snapshot, posted to mainHandler and forwarded to onProgress.
 */
package app.api;

public record ProgressNotifier(HttpUtil.DownloadListener listener, long bytesRead, long totalBytes) implements Runnable {

    @Override
    public final void run() {
        DownloadCallback.notifyProgress(listener, bytesRead, totalBytes);
    }
}
