/*
 * Builds and sends the app's backend requests. Each endpoint method starts from a fresh map of
 * common device parameters and adds its own keys. It then either sends them as a query through
 * requestJsonWithMode (HttpClient getSigned or getUnsigned) or sends a JSON body through postForm
 * (HttpClient postBody). Both paths give the shared HttpClient a callback that parses the reply
 * through JsonUtils into an ApiResponse of the generic type carried by a Gson TypeToken, and posts
 * onSuccess or onError to the main looper. The base host is read from preferences on every call,
 * so a changed host applies to the next request.
 */
package com.aldanix.nav.http;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.webkit.WebView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldanix.nav.bean.ActiveCodeCommitData;
import com.aldanix.nav.bean.ActiveData;
import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.bean.DataTrackingBean;
import com.aldanix.nav.bean.H5tokenData;
import com.aldanix.nav.bean.NotifyData;
import com.aldanix.nav.bean.SelVoiceTypeData;
import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.bean.UploadUrlData;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.UserInitData;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.bean.VoiceData;
import com.aldanix.nav.bean.VoiceTypeData;
import com.aldanix.nav.bean.WechatLoginStateData;
import com.aldanix.nav.bean.WechatQrData;
import com.aldanix.nav.util.AppContext;
import com.aldanix.nav.util.AppStatus;
import com.aldanix.nav.util.JsonUtils;
import com.aldanix.nav.util.Logger;
import com.aldanix.nav.util.Prefs;
import com.aldanix.nav.util.ViewScaleUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created process-wide singleton; it holds no per-request state beyond the handler and
 * client fields, so concurrent calls share nothing mutable here.
 */
public class HttpApi {
    /**
     * Volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see a non-null reference to a not yet fully constructed object.
     */
    public static volatile HttpApi instance;
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread
     * regardless of which thread HttpClient reports on.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Captured once when the singleton is built, so every request from this class goes through the
     * same HttpClient instance.
     */
    public HttpClient httpClient = HttpClient.getInstance();

    /**
     * The first null check skips locking on the common path; the second, inside the lock, stops
     * two threads that both saw null from creating two instances.
     */
    public static HttpApi getInstance() {
        if (instance == null) {
            synchronized (HttpApi.class) {
                if (instance == null) {
                    instance = new HttpApi();
                }
            }
        }
        return instance;
    }

    /**
     * Called fresh by every endpoint method, so a host stored under config/base_url takes effect
     * on the next request; a missing or empty stored value falls back to the built-in default
     * host.
     */
    public static String getBaseUrl() {
        String baseUrl = Prefs.getString("config", "base_url", "");
        if (!TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        return "https://light.nav-api.example";
    }

    /**
     * Keys are appended raw and only values go through Uri.encode, so for example {q="a b"} yields
     * q=a%20b; entries are separated by & with no leading one, and an empty map gives an empty
     * string.
     */
    public final String buildQuery(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
        }
        return result.toString();
    }

    /**
     * Shorthand for requestJsonWithMode with sign set to true, so plain endpoint calls always go
     * through HttpClient.getSigned.
     */
    public <T> void requestJson(String url, Map<String, String> params, Type type, HttpCallback<T> callback) {
        requestJsonWithMode(url, params, type, callback, true);
    }

    /**
     * The sign flag only picks which HttpClient method sends the request; parsing and main-thread
     * dispatch are identical in both cases.
     */
    public <T> void requestJsonWithMode(String url, Map<String, String> params,
                                          final Type type, final HttpCallback<T> callback,
                                          boolean sign) {
        // Every outcome is posted to the main thread through mainHandler, so callers may touch
        // views from onSuccess and onError. If parsing returns null, for example on an empty body,
        // onError runs. Only JsonSyntaxException is caught, so any other exception thrown
        // while parsing leaves this method uncaught.
        HttpClient.Callback internalCallback = new HttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The type passed in must describe the whole ApiResponse wrapper, for example
                    // ApiResponse<List<ActiveData>>, not just the payload, or the cast to
                    // ApiResponse<T> will not match what Gson builds.
                    ApiResponse<T> baseResponse = JsonUtils.fromJson(response, type);
                    if (baseResponse != null) {
                        // A reply that parses but reports failure goes to onError with the
                        // server's own message, so onSuccess only ever sees responses whose
                        // isSuccess is true.
                        if (baseResponse.isSuccess()) {
                            mainHandler.post(() -> callback.onSuccess(baseResponse));
                        } else {
                            mainHandler.post(() -> {
                                callback.onError(baseResponse.getMsg());
                                Logger.debug(baseResponse.getMsg());
                            });
                        }
                    } else {
                        mainHandler.post(() -> callback.onError("JSON解析失败"));
                    }
                } catch (JsonSyntaxException e) {
                    mainHandler.post(() -> callback.onError("JSON解析失败: " + e.getMessage()));
                }
            }

            @Override
            public void onFailure(String error) {
                // Transport messages containing any of the known connectivity phrases are replaced
                // by one fixed user-facing network message; any other error text is passed to the
                // caller unchanged.
                String displayError = isNetworkError(error) ? "网络异常，请检查后重试。" : error;
                mainHandler.post(() -> {
                    callback.onError(displayError);
                    // The raw error is logged even when the caller was shown the generic network
                    // message, so the original cause stays visible in debug logs.
                    Logger.debug(error);
                });
            }
        };
        if (sign) {
            httpClient.getSigned(url, params, internalCallback);
        } else {
            httpClient.getUnsigned(url, params, internalCallback);
        }
    }

    /**
     * Plain substring matching on the transport message, so "Unable to resolve host api" counts as
     * a network error while a timeout message containing none of the three phrases does not.
     */
    public boolean isNetworkError(String msg) {
        return msg.contains("Failed to connect to")
                || msg.contains("Unable to resolve host")
                || msg.contains("SSL handshake");
    }

    /**
     * The anonymous TypeToken subclass keeps the full generic type at runtime so the list elements
     * are deserialized as ActiveData rather than generic maps.
     */
    public void getActivities(HttpCallback<List<ActiveData>> callback) {
        String url = getBaseUrl() + "/vehicle/v2/activities";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<List<ActiveData>>>() {}.getType(), callback);
    }

    public void getAppVersion(HttpCallback<AppVersionData> callback) {
        String url = getBaseUrl() + "/vehicle/api/app/version";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<AppVersionData>>() {}.getType(), callback);
    }

    public void getH5Token(HttpCallback<H5tokenData> callback) {
        String url = getBaseUrl() + "/vehicle/api/h5/token";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<H5tokenData>>() {}.getType(), callback);
    }

    public void getNotifications(HttpCallback<NotifyData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/message/notifications";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<NotifyData>>() {}.getType(), callback);
    }

    /**
     * The txt flag is the inverse of isCompress: true sends "0" and false sends "1". The content
     * length is an int, so the size it can report stops at Integer.MAX_VALUE.
     */
    public void getAppUploadUrl(long reportTime, int type, int contentLength,
                                 boolean isCompress, HttpCallback<UploadUrlData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/get_app_put_url";
        Map<String, String> params = getCommonParams();
        params.put("report_time", String.valueOf(reportTime));
        params.put("type", String.valueOf(type));
        params.put("content-length", String.valueOf(contentLength));
        params.put("txt", isCompress ? "0" : "1");
        requestJsonWithMode(url, params,
                new TypeToken<ApiResponse<UploadUrlData>>() {}.getType(),
                callback, true);
    }

    /**
     * Same parameters and encoding as getAppUploadUrl, including the inverted txt flag; only the
     * endpoint path differs.
     */
    public void getObjectUploadUrl(long reportTime, int type, int contentLength,
                                    boolean isCompress, HttpCallback<UploadUrlData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/object_put_url";
        Map<String, String> params = getCommonParams();
        params.put("report_time", String.valueOf(reportTime));
        params.put("type", String.valueOf(type));
        params.put("content-length", String.valueOf(contentLength));
        params.put("txt", isCompress ? "0" : "1");
        requestJsonWithMode(url, params,
                new TypeToken<ApiResponse<UploadUrlData>>() {}.getType(),
                callback, true);
    }

    public void getUserInfo(HttpCallback<UserInfoData> callback) {
        String url = getBaseUrl() + "/vehicle/api/user/info";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<UserInfoData>>() {}.getType(), callback);
    }

    /**
     * Adds screen size, dpi and device model to the common parameters so the server can return
     * settings suited to this display.
     */
    public void getSettings(HttpCallback<UserSettingsData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/settings";
        Map<String, String> params = getCommonParams();
        String size = AppStatus.size();
        String dpi = AppStatus.dpi();
        params.put("size", size);
        params.put("dpi", dpi);
        params.put("device_model", AppStatus.deviceModel());
        requestJson(url, params, new TypeToken<ApiResponse<UserSettingsData>>() {}.getType(), callback);
    }

    public void getVipInfo(HttpCallback<VipData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/vip/info";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<VipData>>() {}.getType(), callback);
    }

    public void getVoicePackages(HttpCallback<List<VoiceTypeData>> callback) {
        String url = getBaseUrl() + "/vehicle/v1/tts/voice_packages";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<List<VoiceTypeData>>>() {}.getType(), callback);
    }

    /**
     * The state token is added as a query parameter next to the common ones; getCommonParamsWith
     * returns a new map, so nothing is shared between calls.
     */
    public void syncWechatState(String state, HttpCallback<WechatLoginStateData> callback) {
        String url = getBaseUrl() + "/vehicle/api/sync/state";
        Map<String, String> params = getCommonParamsWith("state", state);
        requestJson(url, params, new TypeToken<ApiResponse<WechatLoginStateData>>() {}.getType(), callback);
    }

    /**
     * Passing true to requestJsonWithMode makes this the same as requestJson; the device model,
     * size and dpi are sent alongside the state token.
     */
    public void getLoginState(String state, HttpCallback<WechatLoginStateData> callback) {
        String url = getBaseUrl() + "/vehicle/api/login/state";
        Map<String, String> params = getCommonParamsWith("state", state);
        params.put("device_model", AppStatus.deviceModel());
        String size = AppStatus.size();
        String dpi = AppStatus.dpi();
        params.put("size", size);
        params.put("dpi", dpi);
        requestJsonWithMode(url, params,
                new TypeToken<ApiResponse<WechatLoginStateData>>() {}.getType(),
                callback, true);
    }

    public void getLoginQrCode(HttpCallback<WechatQrData> callback) {
        String url = getBaseUrl() + "/vehicle/api/login/qrcode";
        Map<String, String> params = getCommonParams();
        requestJsonWithMode(url, params,
                new TypeToken<ApiResponse<WechatQrData>>() {}.getType(),
                callback, true);
    }

    public void getSyncQrCode(HttpCallback<WechatQrData> callback) {
        String url = getBaseUrl() + "/vehicle/api/sync/qrcode";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<WechatQrData>>() {}.getType(), callback);
    }

    /**
     * Because put replaces existing entries, a key equal to one of the common ones (for example
     * ch) overrides its common value.
     */
    public final Map<String, String> getCommonParamsWith(String key, String value) {
        Map<String, String> params = getCommonParams();
        params.put(key, value);
        return params;
    }

    /**
     * String.valueOf on a String argument resolves to the Object overload, so a null dstVersion is
     * sent as the text "null".
     */
    public void updateCallback(String dstVersion, String reason, HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/api/update/callback";
        Map<String, String> params = getCommonParams();
        params.put("dst_version", String.valueOf(dstVersion));
        params.put("reason", reason);
        requestJson(url, params, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    /**
     * The new name travels in a JSON body while the common parameters stay in the query string
     * built by postForm.
     */
    public void modifyUserName(String userName, HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/api/user/modify";
        Map<String, String> params = getCommonParams();
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("user_name", userName);
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    /**
     * Posts an empty JSON object as the body; all identifying data is carried in the query
     * parameters.
     */
    public void cancelUser(HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/api/user/cancel";
        Map<String, String> params = getCommonParams();
        String body = "{}";
        postForm(url, params, body, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    public void logout(HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/api/login/out";
        Map<String, String> params = getCommonParams();
        String body = "{}";
        postForm(url, params, body, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    /**
     * ch, device_id and orgid are already set by getCommonParams; putting them again reads
     * AppStatus a second time and overwrites the same keys.
     */
    public void submitActivity(String activityId, String sharerCode, int isShared,
                                HttpCallback<ActiveCodeCommitData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/activity/submit";
        Map<String, String> params = getCommonParams();
        Map<String, Object> bodyMap = new HashMap<>();

        params.put("ch", String.valueOf(AppStatus.channel()));
        params.put("device_id", String.valueOf(AppStatus.deviceId()));
        params.put("orgid", String.valueOf(AppStatus.orgId()));
        // The activity id goes in the query string, while the sharer code and the confirm flag go
        // in the JSON body.
        params.put("id", activityId);
        params.put("size", AppStatus.size());
        params.put("dpi", AppStatus.dpi());
        params.put("device_model", AppStatus.deviceModel());
        bodyMap.put("ref_sharer_code", sharerCode);
        // Sent as the int passed in, not converted to a boolean, so the server receives whatever
        // number the caller chose.
        bodyMap.put("confirm", isShared);
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body,
                new TypeToken<ApiResponse<ActiveCodeCommitData>>() {}.getType(), callback);
    }

    public void getGuideCallback(HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/api/guide/callback";
        Map<String, String> params = getCommonParams();
        requestJson(url, params, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    /**
     * Posts a JSON body of device facts, plus tracking flags when data is non-null; with null data
     * only the device fields are sent.
     */
    public void syncTime(DataTrackingBean data, HttpCallback<TimeSyncData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/time/sync";
        Map<String, String> params = getCommonParams();
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("device_model", AppStatus.deviceModel());
        bodyMap.put("sys_version", AppStatus.systemVersion());
        bodyMap.put("app_version", AppStatus.appVersion());
        bodyMap.put("size", AppStatus.size());
        bodyMap.put("dpi", AppStatus.dpi());
        // Whole seconds since boot, truncated by long division: 125900 ms becomes 125.
        bodyMap.put("uptime", AppStatus.uptimeMillis() / 1000L);
        if(data != null){
            bodyMap.put("data_create_time", data.getData_create_time());
            bodyMap.put("car_radio", data.getData_action());
            bodyMap.put("app_login", data.getData_login());
            bodyMap.put("float_perm", data.getData_pm_float());
            bodyMap.put("gps_perm", data.getData_pm_loction());
            bodyMap.put("sdk_login", data.getData_sdk_login());
            bodyMap.put("gps", data.getData_has_loction());
            bodyMap.put("sdk_light", data.getData_has_sdk_showed());
            bodyMap.put("show_light", data.getData_has_app_showed());
        }
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body, new TypeToken<ApiResponse<TimeSyncData>>() {}.getType(), callback);
    }

    /**
     * Uses the same path as syncTime but sends no body; the location is added only when it is
     * non-null and non-empty, otherwise the request carries just the common parameters.
     */
    public void syncTimeWithLocation(String location, HttpCallback<TimeSyncData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/time/sync";
        Map<String, String> params = getCommonParams();
        if (!TextUtils.isEmpty(location)) {
            params.put("location", location);
        }
        requestJsonWithMode(url, params,
                new TypeToken<ApiResponse<TimeSyncData>>() {}.getType(),
                callback, true);
    }

    /**
     * The theme argument is sent under the voice_type key in the JSON body.
     */
    public void synthesizeVoice(String text, int theme, HttpCallback<VoiceData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/tts/synthesize";
        Map<String, String> params = getCommonParams();
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("text", text);
        bodyMap.put("voice_type", theme);
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body, new TypeToken<ApiResponse<VoiceData>>() {}.getType(), callback);
    }

    /**
     * The chosen package number is sent as an int in the JSON body under voice_package_num.
     */
    public void selectVoicePackage(int packageNum, HttpCallback<SelVoiceTypeData> callback) {
        String url = getBaseUrl() + "/vehicle/v1/tts/voice_packages/select";
        Map<String, String> params = getCommonParams();
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("voice_package_num", packageNum);
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body, new TypeToken<ApiResponse<SelVoiceTypeData>>() {}.getType(), callback);
    }

    /**
     * When no user is logged in this returns at once and the callback is never called, so callers
     * cannot rely on hearing back.
     */
    public void submitSettings(UserSettingsData data,  HttpCallback<Object> callback) {
        if(!AppContext.isLoggedIn()) return;
        String url = getBaseUrl() + "/vehicle/v1/settings/submit";
        Map<String, String> params = getCommonParams();
        String size = AppStatus.size();
        String dpi = AppStatus.dpi();
        params.put("size", size);
        params.put("dpi", dpi);
        params.put("device_model", AppStatus.deviceModel());
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("fw_show_distance", data.getFloat_win().getShow_distance());
        bodyMap.put("fw_background", data.getFloat_win().getBackground());
        bodyMap.put("fw_opacity", data.getFloat_win().getOpacity());
        bodyMap.put("green_wave", data.getFloat_win().getShow_lvbo());
        bodyMap.put("fw_expand_mode", data.getFloat_win().getExpandMode());
        bodyMap.put("fw_display_mode", data.getDisplayMode());
        bodyMap.put("feature_model", data.getFeature().getMode());

        bodyMap.put("voice_mute", data.getVoice().getMute());
        bodyMap.put("voice_level", data.getVoice().getLevel());
        bodyMap.put("volume", data.getVoice().getVolume());
        bodyMap.put("theme_mode", data.getTheme().getMode());
        bodyMap.put("api_level", data.getVoice().getApi_level());
        bodyMap.put("electronic_eye_broadcast", data.getVoice().getElectronic_eye_broadcast());
        bodyMap.put("safety_reminder", data.getVoice().getSafety_reminder());
        // mix_level is sent only when mix settings exist; all other nested groups are read without
        // a null check.
        if (data.getMix() != null) {
            bodyMap.put("mix_level", data.getMix().getLevel());
        }
        bodyMap.put("player_type", data.getVoice().getPlayer_type());

        bodyMap.put("fw_nav_text", data.getFloat_win().getFw_nav_text());
        bodyMap.put("show_lane", data.getFloat_win().getShow_lane());

        bodyMap.put("track", data.getVoice().getTrack());
        // A scale of zero or below is sent as 1.0, so 0.0 becomes 1.0 while 1.25 is sent as 1.25.
        float w = ViewScaleUtil.getHorizontalScale();
        bodyMap.put("ls_fw_size", w <= 0.0F ? 1.0F : w);
        float h = ViewScaleUtil.getVerticalScale();
        bodyMap.put("pt_fw_size", h <= 0.0F ? 1.0F : h);
        // The level field is always sent as 0 whatever the settings hold.
        bodyMap.put("level", 0);
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    /**
     * Display information wins over the model string: a non-empty displays array makes the model
     * unused, and with neither available an empty string is posted as the body.
     */
    public void submitDeviceExtra(Display[] displays, String deviceModel,
                                    HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/v1/device/extra/submit";
        Map<String, String> params = getCommonParams();
        params.put("ch", String.valueOf(AppStatus.channel()));
        params.put("device_id", String.valueOf(AppStatus.deviceId()));
        params.put("orgid", String.valueOf(AppStatus.orgId()));

        String body;
        if (displays != null && displays.length > 0) {
            body = buildScreensInfo(displays);
        } else if (!TextUtils.isEmpty(deviceModel)) {
            body = buildDeviceModelInfo(deviceModel);
        } else {
            body = "";
        }
        postForm(url, params, body, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    public void submitExpiredPopup(String vipType, HttpCallback<Object> callback) {
        String url = getBaseUrl() + "/vehicle/v2/vip/submit/expired-popup";
        Map<String, String> params = getCommonParams();
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("vip_type", vipType);
        String body = JsonUtils.toJson(bodyMap);
        postForm(url, params, body, new TypeToken<ApiResponse<Object>>() {}.getType(), callback);
    }

    /**
     * Shares the parsing and main-thread dispatch of requestJsonWithMode, but sends the body
     * through postBody, with the parameters always in the URL.
     */
    public <T> void postForm(String url, Map<String, String> params, String body,
                               final Type type, final HttpCallback<T> callback) {
        // The query order follows HashMap iteration, so it is unspecified. Keys are joined as
        // given and values URL-encoded.
        String fullUrl = url + "?" + buildQuery(params);

        // The anonymous callback repeats the logic of the one in requestJsonWithMode, so a change
        // to error handling there has to be made here as well.
        httpClient.postBody(fullUrl, body, new HttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    ApiResponse<T> baseResponse = JsonUtils.fromJson(response, type);
                    if (baseResponse != null) {
                        if (baseResponse.isSuccess()) {
                            mainHandler.post(() -> callback.onSuccess(baseResponse));
                        } else {
                            mainHandler.post(() -> {
                                callback.onError(baseResponse.getMsg());
                                Logger.debug(baseResponse.getMsg());
                            });
                        }
                    } else {
                        mainHandler.post(() -> callback.onError("JSON解析失败"));
                    }
                } catch (JsonSyntaxException e) {
                    mainHandler.post(() -> callback.onError("JSON解析失败: " + e.getMessage()));
                }
            }

            @Override
            public void onFailure(String error) {
                String displayError = isNetworkError(error) ? "网络异常，请检查后重试。" : error;
                mainHandler.post(() -> {
                    callback.onError(displayError);
                    Logger.debug(error);
                });
            }
        });
    }

    /**
     * Wraps the model in a device_model_info object with fixed companion values; if a put throws,
     * the exception is printed and whatever was built so far is returned.
     */
    public String buildDeviceModelInfo(String deviceModel) {
        JSONObject bodyObj = new JSONObject();
        try {
            JSONObject modelObj = new JSONObject();
            modelObj.put("device_model", deviceModel);
            modelObj.put("device_model_zh", "比亚迪");
            modelObj.put("device", 1);
            bodyObj.put("device_model_info", modelObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bodyObj.toString();
    }

    /**
     * Each display becomes one object with id, name, width and height, in array order. A null or
     * empty array returns an empty JSON object.
     */
    public String buildScreensInfo(Display[] displays) {
        JSONArray screensArray = new JSONArray();
        JSONObject bodyObj = new JSONObject();
        if (displays != null && displays.length > 0) {
            try {
                for (Display display : displays) {
                    int id = display.getDisplayId();
                    String name = display.getName();
                    int width = display.getWidth();
                    int height = display.getHeight();
                    JSONObject screenObj = new JSONObject();
                    screenObj.put("id", id);
                    screenObj.put("name", name);
                    screenObj.put("width", width);
                    screenObj.put("height", height);
                    screensArray.put(screenObj);
                }
                // Attached only after the whole loop has finished, so an exception on any display
                // leaves the body without a screens key.
                bodyObj.put("screens", screensArray);

                // WebView.getCurrentWebViewPackage exists only from API 26, so older devices send
                // the screens without a web_view_version field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                    if (webViewPackage != null) {
                        bodyObj.put("web_view_version", webViewPackage.versionName);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bodyObj.toString();
    }

    /**
     * Returns a new HashMap on every call, so endpoint methods can add or overwrite keys without
     * affecting other requests. The five values are read from AppStatus and the build each time,
     * for example os_version is the SDK level as text.
     */
    public final Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ch", String.valueOf(AppStatus.channel()));
        params.put("device_id", String.valueOf(AppStatus.deviceId()));
        params.put("orgid", String.valueOf(AppStatus.orgId()));
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("app_version", AppStatus.appVersion());
        return params;
    }

    /**
     * TypeToken 伪子类，用于泛型参数化和泛型擦除绕过，使运行期仍可获取泛型类型。
     */
    static class UserInitResponseType extends TypeToken<ApiResponse<UserInitData>> {
    }

    /**
     * TypeToken 伪子类，用于泛型参数化和泛型擦除绕过，使运行期仍可获取泛型类型。
     */
    static class ObjectResponseType extends TypeToken<ApiResponse<Object>> {
    }
}
