/*
 * Inspects each response after the call completes. For JSON bodies whose code signals an invalid
 * or kicked-out login, it starts the logout flow and still passes the body on unchanged. A
 * response that is neither JSON nor text is returned untouched without reading its body. Text and
 * JSON bodies are read fully into a string and then wrapped again, so later consumers can still
 * read them.
 */
package app.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldanix.nav.feature.main.MainActivity;
import com.aldanix.nav.http.ApiResponse;

import app.guide.WindowUtil;
import app.util.AppLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP响应拦截器，用于拦截并解析后端返回的数据包
 */
public class ResponseDataInterceptor implements Interceptor {
    
    /**
     * One shared Gson instance; Gson is thread-safe, so it serves concurrent requests.
     */
    public static final Gson gson = new Gson();
    
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The request proceeds first; everything below works on the finished response.
        Response originalResponse = chain.proceed(chain.request());
        
        if (originalResponse.body() != null) {
            MediaType mediaType = null;
            String responseBody = null;
            try {
                // 检查Content-Type，跳过二进制文件
                String contentType = originalResponse.header("Content-Type", "");
                if (!contentType.contains("application/json") && !contentType.contains("text/")) {
                    AppLog.logDebug("DataInterceptor", "跳过二进制文件处理，Content-Type: " + contentType);
                    return originalResponse;
                }

                // 读取响应体内容及其类型
                mediaType = originalResponse.body().contentType();
                // Reading the body consumes it; the response rebuilt below carries the same text
                // and media type onward, also when parsing it fails.
                responseBody = originalResponse.body().string();

                // 解析响应数据进行验证，但不修改原始数据
                if (contentType.contains("application/json")) {
                    // Parsing uses the raw ApiResponse class, so the data field is left as generic
                    // Gson structures; only the code is read.
                    ApiResponse<Object> apiResponse = gson.fromJson(responseBody, ApiResponse.class);
                    if (apiResponse != null) {
                        // 登录失效
                        if (apiResponse.getCode() == 415) {
                            AppLog.logWarn("DataInterceptor", "检测到登录状态失效，code= 415");
                            // Both codes call kickOutLogin; they differ only in which MainActivity
                            // notification follows.
                            WindowUtil.kickOutLogin();
                            MainActivity.sendLoginInvalid();
                        }
                        // 被踢出登录
                        else if (apiResponse.getCode() == 416) {
                            AppLog.logWarn("DataInterceptor", "检测到被踢出登录，code= 416");
                            WindowUtil.kickOutLogin();
                            MainActivity.sendKickout();
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                // Parse failures are only logged; the response still goes on with its body text
                // intact.
                AppLog.logError("DataInterceptor", "解析响应JSON失败: " + e.getMessage());
            } catch (Exception e) {
                AppLog.logError("DataInterceptor", "处理响应时发生异常: " + e.getMessage());
            }
            // 关键：原响应体已被读取，需重新创建响应体
            if (responseBody != null) {
                return originalResponse.newBuilder()
                        .body(ResponseBody.create(mediaType, responseBody))
                        .build();
            }
        }
        return originalResponse;
    }
}
