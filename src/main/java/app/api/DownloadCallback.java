/*
 * Streams an OkHttp download response into a file at the given path and reports the outcome to a
 * DownloadListener. Every listener call is posted through the owning HttpUtil's mainHandler, so
 * the listener runs on the main thread instead of OkHttp's callback thread. Progress reaches the
 * listener through ProgressNotifier, which calls back into notifyProgress.
 */
package app.api;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadCallback implements Callback {

    public final HttpUtil httpUtil;
    public final HttpUtil.DownloadListener listener;
    public final String path;

    public DownloadCallback(HttpUtil httpUtil, HttpUtil.DownloadListener listener, String path) {
        this.httpUtil = httpUtil;
        this.listener = listener;
        this.path = path;
    }

    // 由ProgressNotifier在主线程调用，通知下载进度
    public static void notifyProgress(HttpUtil.DownloadListener listener, long progress, long total) {
        listener.onProgress(progress, total);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        httpUtil.mainHandler.post(() -> listener.onFailure("下载失败: " + e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            httpUtil.mainHandler.post(() -> listener.onFailure("下载失败，响应码: " + response.code()));
            // The body is closed here because this path returns before the stream-closing finally
            // block below exists to release it.
            response.close();
            return;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File file = new File(this.path);
            File parentDir = file.getParentFile();
            // Missing parent directories are created first so that opening the FileOutputStream on
            // a nested path does not fail. The mkdirs result is not checked.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            inputStream = response.body().byteStream();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long downloadedBytes = 0;
            // contentLength is -1 when the server sends no length, which disables progress reports
            // below.
            long contentLength = response.body().contentLength();

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                downloadedBytes += len;

                // One ProgressNotifier is posted per read with the running total, not the chunk
                // size. For example, a 20000-byte body read in full 8192-byte chunks posts 8192,
                // 16384 and 20000, each against a total of 20000.
                if (contentLength > 0) {
                    httpUtil.mainHandler.post(new ProgressNotifier(listener, downloadedBytes, contentLength));
                }
            }

            outputStream.flush();
            httpUtil.mainHandler.post(() -> listener.onSuccess(file));
        } catch (IOException e) {
            httpUtil.mainHandler.post(() -> listener.onFailure("下载过程中发生错误: " + e.getMessage()));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e("OkHttpUtil", "关闭流时发生错误", e);
            }
        }
    }
}
