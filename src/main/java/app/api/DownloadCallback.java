package app.api;

import android.os.Handler;
import android.util.Log;

import h.c0;
import h.e_2;
import h.f_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadCallback implements f_2 {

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
    public void b(e_2 call, IOException e) {
        Handler mainHandler = HttpUtil.getMainHandler(httpUtil);
        HttpUtil.DownloadListener listener = this.listener;
        mainHandler.post(() -> listener.onFailure("下载失败: " + e.getMessage()));
    }

    @Override
    public void a(e_2 call, c0 response) {
        if (!response.A()) {
            Handler mainHandler = HttpUtil.getMainHandler(httpUtil);
            HttpUtil.DownloadListener listener = this.listener;
            mainHandler.post(() -> listener.onFailure("下载失败，响应码: " + response.o()));
            return;
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File file = new File(this.path);
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            inputStream = response.b().b();
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long downloadedBytes = 0;
            long contentLength = response.b().k();

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                downloadedBytes += len;

                if (contentLength > 0) {
                    Handler mainHandler = HttpUtil.getMainHandler(httpUtil);
                    HttpUtil.DownloadListener listener = this.listener;
                    mainHandler.post(new ProgressNotifier(listener, downloadedBytes, contentLength));
                }
            }

            outputStream.flush();
            Handler mainHandler = HttpUtil.getMainHandler(httpUtil);
            HttpUtil.DownloadListener listener = this.listener;
            mainHandler.post(() -> listener.onSuccess2(file));
        } catch (IOException e) {
            Handler mainHandler = HttpUtil.getMainHandler(httpUtil);
            HttpUtil.DownloadListener listener = this.listener;
            mainHandler.post(() -> listener.onFailure("下载过程中发生错误: " + e.getMessage()));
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
