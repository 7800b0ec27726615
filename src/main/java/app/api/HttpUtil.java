/*
 * Wraps OkHttp behind a lazily created singleton that offers GET, JSON POST, file PUT uploads and
 * file downloads, each completed asynchronously through a callback. The constructor builds two
 * clients: client serves get, execute and download, while unsafeClient, made by initUnsafeClient,
 * serves getUnsafe, postJson and both uploads. Requests are enqueued on OkHttp's dispatcher
 * threads, and results come back by posting to mainHandler, so StringCallback and DownloadListener
 * methods normally run on the main thread. Downloads are delegated to DownloadCallback, which
 * streams the body to disk and posts progress through ProgressNotifier.
 */
package app.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.AppLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP请求工具类
 * 封装OkHttp客户端，提供GET、POST、文件上传和下载的统一接口
 * 提供两个客户端（名为非安全的客户端同样校验证书与主机名）
 */
public class HttpUtil {
    /**
     * volatile is what makes the double-checked locking in getInstance work, because it stops
     * another thread from seeing a reference to a partly constructed instance.
     */
    public static volatile HttpUtil instance;
    public OkHttpClient client;
    /**
     * Set on both paths of initUnsafeClient, so after construction it is only null if something
     * later clears this public field.
     */
    public OkHttpClient unsafeClient;

    /**
     * Bound to the main Looper, so every Runnable posted here runs on the main thread in posting
     * order.
     */
    public Handler mainHandler;

    public HttpUtil() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Both clients use 30-second connect, read and write timeouts. Application interceptors
        // run in the order they are added, so the header and response-data interceptors run in
        // that order inside the logging one.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor(// 添加日志拦截器，用于调试网络请求
                    new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(String message) {
                            AppLog.logDebug("OkHttpUtil", message);
                        }
                    }
                ))
                .addInterceptor(new HeaderInterceptor()) // 添加请求头拦截器
                .addInterceptor(new ResponseDataInterceptor()) // 添加响应数据拦截器
                .build();
        
        // 初始化不安全的客户端
        initUnsafeClient();
    }

    /**
     * 获取HttpUtil单例实例
     * 使用双重检查锁定模式确保线程安全
     *
     * @return HttpUtil实例
     */
    public static HttpUtil getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化不安全的客户端
     * 证书与主机名按系统默认方式校验
     */
    public void initUnsafeClient() {
        try {
            // 使用系统默认的TrustManager校验服务器证书
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default set of trusted
            // CA certificates.
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager of the default factory is taken as the X509 one. It is kept
            // as a variable because OkHttp's sslSocketFactory needs the same trust manager that
            // the SSLContext was built with.
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented, and a null SecureRandom
            // makes the context use its default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
    
            // 主机名由OkHttp默认的HostnameVerifier校验
            unsafeClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager) // 设置使用系统TrustManager的SSLSocketFactory
                    .addInterceptor(new HttpLoggingInterceptor(// 添加日志拦截器，用于调试网络请求
                        new HttpLoggingInterceptor.Logger() {
                            @Override
                            public void log(String message) {
                                AppLog.logDebug("OkHttpUtil", "[UNSAFE] " + message);
                            }
                        }
                    ))
                    .addInterceptor(new HeaderInterceptor()) // 添加请求头拦截器
                    .addInterceptor(new ResponseDataInterceptor()) // 添加响应数据拦截器
                    .build();
        } catch (Exception e) {
            // 如果创建不安全客户端失败，记录错误并使用默认客户端
            Log.e("OkHttpUtil", "Failed to create unsafe OkHttpClient", e);
            // The fallback client keeps OkHttp's default timeouts and has none of the interceptors
            // above, so requests sent through it skip header injection, response-data handling and
            // logging.
            unsafeClient = new OkHttpClient.Builder().build();
        }
    }

    /**
     * GET请求方法，将参数拼接到URL后面
     *
     * @param url      请求地址
     * @param params   请求参数
     * @param callback 回调接口
     */
    public void get(String url, Map<String, String> params, final StringCallback callback) {
        StringBuilder urlBuilder = new StringBuilder(url);
    
        // 拼接参数到URL
        if (params != null && !params.isEmpty()) {
            // Keys are appended as given and only values are encoded. For example, params {"q": "a
            // b", "n": "1"} produce url?q=a%20b&n=1, with the pairs in the map's iteration order.
            urlBuilder.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.append(entry.getKey())
                        .append("=")
                        .append(Uri.encode(entry.getValue()))
                        .append("&");
            }
            // 移除最后的&符号
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .get()
                .build();
    
        // Sent with client, not unsafeClient, even though the URL building matches getUnsafe.
        execute(request, callback);
    }

    /**
     * 统一的请求执行方法
     *
     * @param request  请求对象
     * @param callback 回调接口
     */
    public final void execute(Request request, final StringCallback callback) {
        // Both callback methods run on an OkHttp dispatcher thread. Each one logs the outcome and
        // then posts to mainHandler, so the StringCallback never runs on that thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.logError("OkHttpUtil", "请求失败: url: " + request.url() + ", e: " + e.getMessage());
                mainHandler.post(() -> callback.onFailure("请求失败: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) { // 请求成功
                    // string() reads the whole body into memory and closes it, which is why this
                    // branch has no explicit close. The full body is also written to the info log.
                    String responseBody = response.body().string();
                    AppLog.logInfo("OkHttpUtil", "请求成功: url: " + request.url() + ", responseBody: " + responseBody);
                    mainHandler.post(() -> callback.onSuccess(responseBody));
                } else {
                    AppLog.logError("OkHttpUtil", "响应失败: url: " + request.url() + ", 响应码: " + response.code());
                    // The status code stays readable after close because it is held on the
                    // Response object, not in the body.
                    response.close();
                    mainHandler.post(() -> callback.onFailure("请求失败，响应码: " + response.code()));
                }
            }
        });
    }

    /**
     * GET请求方法（使用不安全的客户端），将参数拼接到URL后面
     *
     * @param url      请求地址
     * @param params   请求参数
     * @param callback 回调接口
     */
    public void getUnsafe(String url, Map<String, String> params, final StringCallback callback) {
        if (unsafeClient == null) {
            // This failure is posted rather than called directly, so the callback still runs on
            // the main thread and only after this method returns.
            mainHandler.post(() -> callback.onFailure("Unsafe client not initialized"));
            return;
        }
        
        StringBuilder urlBuilder = new StringBuilder(url);
    
        // 拼接参数到URL
        if (params != null && !params.isEmpty()) {
            urlBuilder.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.append(entry.getKey())
                        .append("=")
                        .append(Uri.encode(entry.getValue()))
                        .append("&");
            }
            // 移除最后的&符号
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .get()
                .build();
    
        // The client is passed explicitly because executeUnsafe can run a request on any
        // OkHttpClient.
        executeUnsafe(unsafeClient, request, callback);
    }

    /**
     * POST请求方法（使用不安全的客户端），将参数放在请求体中
     *
     * @param url      请求地址
     * @param json     JSON格式的请求体
     * @param callback 回调接口
     */
    public void postJson(String url, String json, final StringCallback callback) {
        if (unsafeClient == null) {
            mainHandler.post(() -> callback.onFailure("Unsafe client not initialized"));
            return;
        }
        
        // The charset in the media type tells RequestBody.create to encode the JSON string as
        // UTF-8.
        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        executeUnsafe(unsafeClient, request, callback);
    }

    /**
     * 上传txt文件
     *
     * @param url      上传地址
     * @param txtFile  txt文件
     * @param callback 回调接口
     */
    public void uploadTxt(String url, File txtFile, final StringCallback callback) {
        if (unsafeClient == null) {
            // Unlike the request outcomes, the failures in this method's pre-checks are delivered
            // synchronously on the caller's thread, not posted to mainHandler.
            callback.onFailure("Unsafe client not initialized");
            return;
        }
        if (txtFile != null && txtFile.exists()) {
            try {
                // 创建RequestBody，根据文件类型设置正确的MediaType
                MediaType mediaType = MediaType.get("text/plain");
                // The file is read when the request body is written during the call, not here, so
                // the file must still exist and stay unchanged until the upload finishes.
                RequestBody requestBody = RequestBody.create(txtFile, mediaType);

                // 创建PUT请求
                Request request = new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .addHeader("x-cos-forbid-overwrite", "true") // 禁止覆盖已存在的文件
                        .addHeader("Content-Type", "text/plain")    // 直接设置正确的Content-Type
                        .addHeader("Content-Length", String.valueOf(txtFile.length())) // 添加文件大小
                        .build();

                // These callbacks run on a dispatcher thread. Every outcome, including a body that
                // fails to read, is posted to mainHandler as a single onSuccess or onFailure.
                unsafeClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (response.isSuccessful()) {
                                // A null body is reported as success with an empty string.
                                String responseBody = response.body() != null ? response.body().string() : "";
                                mainHandler.post(() -> callback.onSuccess(responseBody));
                            } else {
                                final String errorMsg = "Upload failed with code: " + response.code() + ", message: " + response.message();
                                mainHandler.post(() -> callback.onFailure(errorMsg));
                            }
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onFailure("Response parsing error: " + e.getMessage()));
                        } finally {
                            // The finally block closes the response on every branch, including
                            // after a failed read, so the connection is released.
                            response.close();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        mainHandler.post(() -> callback.onFailure("Network error: " + e.getMessage()));
                    }
                });
            } catch (Exception e) {
                // Catches errors thrown while building the request, such as an
                // IllegalArgumentException from a malformed url, and reports them synchronously.
                callback.onFailure("Request creation error: " + e.getMessage());
            }
        } else {
            callback.onFailure("Txt file is null or not exists");
        }
    }

    /**
     * 上传zip文件
     *
     * @param url      上传地址
     * @param zipFile  zip文件
     * @param callback 回调接口
     */
    public void uploadZip(String url, File zipFile, final StringCallback callback) {
        // Follows the same flow as uploadTxt. Only the media type, the Content-Type header and the
        // missing-file message differ.
        if (unsafeClient == null) {
            callback.onFailure("Unsafe client not initialized");
            return;
        }
        if (zipFile != null && zipFile.exists()) {
            try {
                // 创建RequestBody，根据文件类型设置正确的MediaType
                MediaType mediaType = MediaType.get("application/zip");
                RequestBody requestBody = RequestBody.create(zipFile, mediaType);

                // 创建PUT请求
                Request request = new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .addHeader("x-cos-forbid-overwrite", "true") // 禁止覆盖已存在的文件
                        .addHeader("Content-Type", "application/zip")    // 直接设置正确的Content-Type
                        .addHeader("Content-Length", String.valueOf(zipFile.length())) // 添加文件大小
                        .build();

                unsafeClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (response.isSuccessful()) {
                                String responseBody = response.body() != null ? response.body().string() : "";
                                mainHandler.post(() -> callback.onSuccess(responseBody));
                            } else {
                                final String errorMsg = "Upload failed with code: " + response.code() + ", message: " + response.message();
                                mainHandler.post(() -> callback.onFailure(errorMsg));
                            }
                        } catch (Exception e) {
                            mainHandler.post(() -> callback.onFailure("Response parsing error: " + e.getMessage()));
                        } finally {
                            response.close();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        mainHandler.post(() -> callback.onFailure("Network error: " + e.getMessage()));
                    }
                });
            } catch (Exception e) {
                callback.onFailure("Request creation error: " + e.getMessage());
            }
        } else {
            callback.onFailure("Zip file is null or not exists");
        }
    }

    /**
     * 统一的不安全请求执行方法
     *
     * @param client   不安全的OkHttpClient
     * @param request  请求对象
     * @param callback 回调接口
     */
    public final void executeUnsafe(OkHttpClient client, Request request, final StringCallback callback) {
        // Handles responses the same way as execute, but uses the client it is given and adds an
        // "[UNSAFE]" prefix to its log lines.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.logError("OkHttpUtil", "[UNSAFE] 请求失败: url: " + request.url() + ", e: " + e.getMessage());
                mainHandler.post(() -> callback.onFailure("请求失败: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) { // 请求成功
                    String responseBody = response.body().string();
                    AppLog.logInfo("OkHttpUtil", "[UNSAFE] 请求成功: url: " + request.url() + ", responseBody: " + responseBody);
                    mainHandler.post(() -> callback.onSuccess(responseBody));
                } else {
                    AppLog.logError("OkHttpUtil", "[UNSAFE] 响应失败: url: " + request.url() + ", 响应码: " + response.code());
                    response.close();
                    mainHandler.post(() -> callback.onFailure("请求失败，响应码: " + response.code()));
                }
            }
        });
    }

    /**
     * 请求回调接口
     */
    public interface StringCallback {
        /**
         * 请求成功回调
         *
         * @param result 响应结果字符串
         */
        void onSuccess(String result);

        /**
         * 请求失败回调
         *
         * @param error 错误信息
         */
        void onFailure(String error);
    }

    /**
     * 下载文件到指定路径
     *
     * @param url      下载地址
     * @param filePath 保存路径
     * @param listener 下载监听器
     */
    public void download(String url, final String filePath, final DownloadListener listener) {
        // No method is set, so the builder defaults to GET.
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Downloads go through client. Passing this lets DownloadCallback post every listener call
        // through mainHandler.
        client.newCall(request).enqueue(new DownloadCallback(this, listener, filePath));
    }

    /**
     * 下载监听器接口
     */
    public interface DownloadListener {
        /**
         * Receives a File built from the path given to download, posted once the stream has been
         * fully written and flushed.
         */
        void onSuccess(File file);
        void onFailure(String error);
        /**
         * Called only when the response declares a positive length. progress is the running byte
         * total, not the size of the last chunk.
         */
        void onProgress(long progress, long total);
    }


}
