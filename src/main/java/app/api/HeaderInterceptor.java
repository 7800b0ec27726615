/*
 * Adds auth and request-signing headers to outgoing OkHttp requests, but skips URLs that contain
 * certain storage or avatar host fragments. intercept reads the stored authorization token and
 * takes one timestamp in seconds. It passes the full URL and method to calculateSign, which splits
 * the URL with getPath and getSortedQuery and hands the parts to buildSign. buildSign appends a
 * salt made of the access key and the current date in yyyy-MM-dd form, then hashes twice with
 * sha1Hex. The helpers are public and static, so a sign can also be computed outside the
 * interceptor.
 */
package app.api;

import android.text.TextUtils;

import app.util.AppLog;
import app.util.DeviceInfo;
import app.util.SpHelper;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * HTTP请求拦截器，用于添加Token、时间戳和Sign等头部
 */
public class HeaderInterceptor implements Interceptor {

    /**
     * 计算签名
     */
    public static String calculateSign(String url, String httpMethod, long timestamp) {
        // An empty url or method gives an empty sign instead of a hash.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(httpMethod)) {
            AppLog.logError("HeaderInterceptor", "calculateSign: url or httpMethod is empty");
            return "";
        }

        // 1. 提取路径（不包含查询参数）
        String path = getPath(url);

        // 2. 排序查询参数
        String sortedQuery = getSortedQuery(url);

        // 3. 统一时间戳格式
        String dateStr = String.valueOf(timestamp);

        // 4. 调用buildSign进行签名
        return buildSign(httpMethod.toUpperCase(), path, dateStr, sortedQuery);
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 uppercase hex characters, or an empty string if
     * the digest cannot be produced.
     */
    public static String sha1Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // gives "ff" rather than "ffffffff".
                String hex = Integer.toHexString(b & 0xFF);
                // Values below 16 give one digit, e.g. 0x0A gives "a", so a leading zero keeps
                // every byte at two characters.
                if (hex.length() == 1)
                    sb.append('0');
                sb.append(hex);
            }
            return sb.toString().toUpperCase(); // 大写HEX
        } catch (Exception e) {
            AppLog.logError("HeaderInterceptor", "Failed to generate SHA1, " + e);
            return "";
        }
    }

    public static String buildSign(String method, String path, String date, String queryParams) {
        // The parts are joined with no separators, e.g. "GET" + "/api/list" + "1000" + "a=1&b=2" +
        // salt, so moving or adding any part changes every sign.
        String toSign = method + path + date + queryParams + getSignSalt();
        String hash1 = sha1Hex(toSign);
        // The second pass hashes the original string with the first hex digest appended, so the
        // result is SHA1(toSign + SHA1(toSign)).
        String toSign2 = toSign + hash1;
        return sha1Hex(toSign2);
    }

    public static String getAuthorization() {
        return SpHelper.getString("user", "user_authorization", "");
    }

    public static String getDateString() {
        // DeviceInfo.getCurrentTime is a millisecond count, which DateFormat formats as a Date in
        // the default time zone, so the salt changes at local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(DeviceInfo.getCurrentTime());
    }

    public static String getSignSalt() {
        // The salt is the access key text followed by the current date, so equal inputs signed on
        // different local days give different signs.
        return "YOUR_ACCESS_KEY" + getDateString();
    }

    /**
     * 从URL中提取路径（不包含查询参数）
     * 注意：此方法会移除查询参数，仅返回路径部分
     * 
     * @param url 完整或相对URL
     * @return 不包含查询参数的路径
     */
    public static String getPath(String url) {
        try {
            // 对于以 / 开头的相对路径，去掉查询参数部分
            if (url.startsWith("/")) {
                int queryIndex = url.indexOf("?");
                if (queryIndex >= 0) {
                    return url.substring(0, queryIndex); // 不包含查询参数
                }
                return url; // 没有查询参数，返回原路径
            }
            // 对于完整URL，直接使用getPath()
            URL urlObj = new URL(url);
            return urlObj.getPath();
        } catch (Exception e) {
            // A malformed absolute URL gives an empty path, which then goes into both the Path
            // header and the sign.
            AppLog.logError("HeaderInterceptor", "Failed to parse URL: " + url + ", " + e);
            return "";
        }
    }

    /**
     * 提取并排序查询参数
     * 格式：key1=valueA&key2=valueB
     * 规则：
     * - 排除value为空的参数
     * - 使用指定格式连接
     * 
     * @param url 包含查询参数的URL
     * @return 排序后的查询参数字符串
     */
    public static String getSortedQuery(String url) {
        try {
            String queryString = null;
            if (url.startsWith("/")) {
                int queryIndex = url.indexOf("?");
                // A "?" as the last character, as in "/a?", counts as no query, the same as having
                // no "?".
                if (queryIndex >= 0 && queryIndex < url.length() - 1) {
                    queryString = url.substring(queryIndex + 1);
                } else {
                    return ""; // 没有查询参数
                }
            } else {
                URL urlObj = new URL(url);
                // getQuery returns the query still percent-encoded, so the sign covers the encoded
                // text, not decoded values.
                queryString = urlObj.getQuery();
                if (queryString == null || queryString.isEmpty()) {
                    return ""; // 没有查询参数
                }
            }
            String[] pairs = queryString.split("&");
            List<String[]> params = new ArrayList<>();
            for (String pair : pairs) {
                // A pair is kept only if it splits into exactly two parts with a non-empty value:
                // "c=" and "flag" split into one part and are dropped, and "a=b=c" splits into
                // three and is dropped.
                String[] kv = pair.split("=");
                if (kv.length == 2 && !kv[1].isEmpty()) {
                    params.add(kv);
                }
            }
            Collections.sort(params, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    // Keys compare with String.compareTo, so uppercase sorts before lowercase ("B"
                    // before "a"); the sort is stable, so duplicate keys keep their URL order.
                    return a[0].compareTo(b[0]);
                }
            });
            StringBuilder sb = new StringBuilder();
            // E.g. the query "b=2&a=1&c=" becomes "a=1&b=2".
            for (int i = 0; i < params.size(); i++) {
                String[] kv = params.get(i);
                if (i > 0)
                    sb.append("&");
                sb.append(kv[0]).append("=").append(kv[1]);
            }
            return sb.toString();
        } catch (Exception e) {
            AppLog.logError("HeaderInterceptor", "Failed to parse query params from URL: " + url + ", " + e);
            return "";
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // toString gives the full absolute URL, so getPath and getSortedQuery take their
        // absolute-URL branch here.
        String originalUrl = originalRequest.url().toString();

        // 跳过对腾讯云COS的自定义头添加
        if (originalUrl.contains(".myqcloud.com")) {
            AppLog.logDebug("HeaderInterceptor", "Skipping custom headers for COS URL: " + originalUrl);
            // The request goes on as is, without any of the headers added below.
            return chain.proceed(originalRequest);
        }

        // 跳过对微信头像URL的自定义头添加
        if (originalUrl.contains("thirdwx.qlogo.cn") || originalUrl.contains("wx.qlogo.cn")) {
            AppLog.logDebug("HeaderInterceptor", "Skipping custom headers for WeChat avatar URL: " + originalUrl);
            return chain.proceed(originalRequest);
        }

        // 创建新的请求，添加认证和基础信息头部
        Headers.Builder headersBuilder = originalRequest.headers().newBuilder();

        // 添加Authorization头部（Token）
        String authorization = getAuthorization();
        // The Authorization header is left out when the stored value is empty, which is also the
        // default when nothing is saved.
        if (!TextUtils.isEmpty(authorization)) {
            headersBuilder.add("Authorization", authorization);
        }

        // 提取请求路径（去掉域名部分）
        String path = getPath(originalUrl);

        // 添加Date和Sign头部
        long currentTime = DeviceInfo.getCurrentTime() / 1000;
        // One seconds value feeds both the Date header and the sign, so the two always match;
        // dividing by 1000 truncates, e.g. 1999 ms gives 1.
        String timestamp = String.valueOf(currentTime);
        String method = originalRequest.method().toUpperCase(); // get /post
        // The sign covers the full URL including its sorted query, while the Path header below
        // carries only the path.
        String sign = calculateSign(originalUrl, method, currentTime);

        // add appends rather than replaces, so a request that already has one of these header
        // names sends both values.
        headersBuilder.add("HttpMethod", method);
        headersBuilder.add("Path", path);
        headersBuilder.add("Date", timestamp);
        headersBuilder.add("Sign", sign);
        // 版本名包含 sign 时标记 SignType
        if (DeviceInfo.getAppVersionName().contains("sign")) {
            headersBuilder.add("SignType", "1");
        }
        // The access key sent here is the same text that getSignSalt puts in front of the date.
        headersBuilder.add("Accesskey", "YOUR_ACCESS_KEY");
        headersBuilder.add("AppVersion", DeviceInfo.getAppVersionName());

        // Only the headers change; the URL, method and body of the original request are kept.
        Headers newHeaders = headersBuilder.build();

        // 构建新的请求
        Request newRequest = originalRequest.newBuilder()
                .headers(newHeaders)
                .build();

        // 返回带有自定义头部的请求
        return chain.proceed(newRequest);
    }
}
