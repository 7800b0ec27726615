/*
 * Wraps the navigation backend's HTTP endpoints as one shared NavApi whose methods build a URL
 * from baseUrl(), collect query parameters and either GET them or POST a JSON body. Every endpoint
 * method starts from commonParams(), adds its own keys, and passes a Gson TypeToken type to
 * requestApi, requestApiWithFlag or postApi. Those three parse the reply into ApiResponse<T> and
 * post the outcome through a main-looper Handler, so callbacks and toasts run on the main thread.
 * Failures first give TimeSyncManager the raw error text, and known connection errors are replaced
 * by a fixed user-facing message.
 */
package app.api;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldanix.nav.bean.ActiveCodeCommitData;
import com.aldanix.nav.bean.ActiveData;
import com.aldanix.nav.bean.AppVersionData;
import com.aldanix.nav.bean.DataTrackingBean;
import com.aldanix.nav.bean.H5tokenData;
import com.aldanix.nav.bean.NotifyData;
import com.aldanix.nav.bean.SelVoiceTypeData;
import com.aldanix.nav.bean.SurveyShowData;
import com.aldanix.nav.bean.TimeSyncData;
import com.aldanix.nav.bean.UploadUrlData;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.bean.VoiceData;
import com.aldanix.nav.bean.VoiceTypeData;
import com.aldanix.nav.bean.WechatLoginStateData;
import com.aldanix.nav.bean.WechatQrData;
import com.aldanix.nav.http.ApiResponse;

import app.util.SpHelper;
import app.util.AppContext;
import app.util.ToastUtil;
import app.util.DeviceInfo;
import app.util.ViewScaleUtil;
import app.util.JsonUtil;
import app.sync.TimeSyncManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导航后台接口封装，请求结果回调在主线程执行。
 */
public class NavApi {

    /**
     * Lazily created by getInstance; volatile so that a thread reading it outside the synchronized
     * block sees a fully constructed object under the double-checked locking.
     */
    public static volatile NavApi instance;
    /**
     * Bound to the main looper; every ApiCallback call and every toast in this class is posted
     * through it.
     */
    public Handler handler;
    /**
     * Shared HttpUtil singleton that performs the actual get, getUnsafe and postJson calls.
     */
    public HttpUtil http;

    public NavApi() {
        handler = new Handler(Looper.getMainLooper());
        http = HttpUtil.getInstance();
    }

    /**
     * Read again for every request, so a value stored under config/base_url applies to the next
     * call; a missing or empty stored value falls back to the built-in host.
     */
    public static String baseUrl() {
        String baseUrl = SpHelper.getString("config", "base_url", "");
        if (!TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        return "https://api.nav.example";
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock after the first
     * creation, and the second test inside the lock stops two racing threads from both
     * constructing an instance.
     */
    public static NavApi getInstance() {
        if (instance == null) {
            synchronized (NavApi.class) {
                if (instance == null) {
                    instance = new NavApi();
                }
            }
        }
        return instance;
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo(@NonNull ApiCallback<UserInfoData> callback) {
        String url = baseUrl() + "/vehicle/api/user/info";
        // The anonymous TypeToken subclass keeps the full generic type ApiResponse<UserInfoData>,
        // which Gson needs to build the data field as UserInfoData instead of a generic map.
        requestApi(url, commonParams(), new TypeToken<ApiResponse<UserInfoData>>() {
        }.getType(), callback);
    }

    /**
     * 获取用户设置信息
     */
    public void getSettings(@NonNull ApiCallback<UserSettingsData> callback) {
        String url = baseUrl() + "/vehicle/v1/settings";
        Map<String, String> params = commonParams();
        // size, dpi and device_model are added to the query here and also in submitSettings,
        // getLoginState and submitActivity, on top of the identity keys from commonParams.
        String size = DeviceInfo.getScreenSize2();
        String dpi = DeviceInfo.getScreenDpi2();
        params.put("size", size);
        params.put("dpi", dpi);
        params.put("device_model", DeviceInfo.getDeviceModel());
        requestApi(url, params, new TypeToken<ApiResponse<UserSettingsData>>() {
        }.getType(), callback);
    }


    /**
     * NAV设置信息上传
     */
    public void submitSettings(@NonNull UserSettingsData settingsData, @NonNull ApiCallback<Object> callback) {
        // When no user is logged in the method returns at once and the callback is never called,
        // so callers must not wait on it in that case.
        if (!AppContext.isLoggedIn()) {
            return;
        }
        String url = baseUrl() + "/vehicle/v1/settings/submit";
        Map<String, String> params = commonParams();
        String size = DeviceInfo.getScreenSize2();
        String dpi = DeviceInfo.getScreenDpi2();
        params.put("size", size);
        params.put("dpi", dpi);
        params.put("device_model", DeviceInfo.getDeviceModel());

        // The nested settings groups are flattened into one JSON body with flat keys, while device
        // identity and screen data travel in the query string built by postApi.
        Map<String, Object> map = new HashMap<>();
        map.put("fw_show_distance", settingsData.getFloat_win().getShow_distance());
        map.put("fw_background", settingsData.getFloat_win().getBackground());
        map.put("fw_opacity", settingsData.getFloat_win().getOpacity());
        map.put("green_wave", settingsData.getFloat_win().getShow_lvbo());
        map.put("fw_expand_mode", settingsData.getFloat_win().getExpandMode());
        map.put("fw_display_mode", settingsData.getFloat_win().getDisplayMode());

        map.put("feature_model", settingsData.getFeature().getMode());
        map.put("voice_mute", settingsData.getVoice().getMute());
        map.put("voice_level", settingsData.getVoice().getLevel());
        map.put("volume", settingsData.getVoice().getVolume());
        map.put("theme_mode", settingsData.getTheme().getMode());
        map.put("api_level", settingsData.getVoice().getApi_level());

        map.put("electronic_eye_broadcast", settingsData.getVoice().getElectronic_eye_broadcast());
        map.put("safety_reminder", settingsData.getVoice().getSafety_reminder());

        // mix_level is left out of the body entirely when the mix group is null, rather than sent
        // as null.
        if (settingsData.getMix() != null) {
            map.put("mix_level", settingsData.getMix().getLevel());
        }
        map.put("player_type", settingsData.getVoice().getPlayer_type());
        map.put("fw_nav_text", settingsData.getFloat_win().getFw_nav_text());

        map.put("show_lane", settingsData.getFloat_win().getShow_lane());
        map.put("track", settingsData.getVoice().getTrack());

        // A non-positive scale is replaced by 1f, so 0 or -0.5 is sent as 1.0 while 1.2 is sent
        // unchanged; the vertical scale below follows the same rule.
        float ls = ViewScaleUtil.getHorizontalScale();
        map.put("ls_fw_size", ls <= 0 ? 1f : ls);
        float pt = ViewScaleUtil.getVerticalScale();
        map.put("pt_fw_size", pt <= 0 ? 1f : pt);

        // level is always sent as 0, whatever the settings hold.
        map.put("level", 0);

        String json = JsonUtil.toJson(map);
        postApi(url, params, json, new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }


    /**
     * 获取微信登录二维码
     */
    public void getLoginQrCode(@NonNull ApiCallback<WechatQrData> callback) {
        String url = baseUrl() + "/vehicle/api/login/qrcode";
        // Passing true routes the GET through http.getUnsafe instead of http.get; parsing and
        // callback handling are otherwise identical.
        requestApiWithFlag(url, commonParams(), new TypeToken<ApiResponse<WechatQrData>>() {
        }.getType(), callback, true);
    }

    /**
     * 获取登录状态
     */
    public void getLoginState(@NonNull String state, @NonNull ApiCallback<WechatLoginStateData> callback) {
        String url = baseUrl() + "/vehicle/api/login/state";
        // paramsWith gives a fresh common map plus state; the device model and screen fields
        // follow, as in getSettings.
        Map<String, String> params = paramsWith("state", state);
        params.put("device_model", DeviceInfo.getDeviceModel());
        String size = DeviceInfo.getScreenSize2();
        String dpi = DeviceInfo.getScreenDpi2();
        params.put("size", size);
        params.put("dpi", dpi);
        requestApiWithFlag(url, params, new TypeToken<ApiResponse<WechatLoginStateData>>() {
        }.getType(), callback, true);
    }

    /**
     * 获取同步二维码
     */
    public void getSyncQrCode(@NonNull ApiCallback<WechatQrData> callback) {
        String url = baseUrl() + "/vehicle/api/sync/qrcode";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<WechatQrData>>() {
        }.getType(), callback);
    }

    /**
     * 获取同步状态
     */
    public void syncLoginState(@NonNull String state, @NonNull ApiCallback<WechatLoginStateData> callback) {
        String url = baseUrl() + "/vehicle/api/sync/state";
        // Unlike getLoginState, this sends only the common keys plus state and uses the regular
        // get path.
        Map<String, String> params = paramsWith("state", state);
        requestApi(url, params, new TypeToken<ApiResponse<WechatLoginStateData>>() {
        }.getType(), callback);
    }

    /**
     * 获取VIP信息
     */
    public void getVipInfo(@NonNull ApiCallback<VipData> callback) {
        String url = baseUrl() + "/vehicle/v1/vip/info";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<VipData>>() {
        }.getType(), callback);
    }

    /**
     * 退出登录
     */
    public void logout(@NonNull ApiCallback<Object> callback) {
        String url = baseUrl() + "/vehicle/api/login/out";
        // Sends an empty JSON object as the body; the request is identified only by the query
        // parameters.
        postApi(url, commonParams(), "{}", new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }

    /**
     * 修改昵称
     */
    public void updateUserName(@NonNull String userName, @NonNull ApiCallback<Object> callback) {
        String url = baseUrl() + "/vehicle/api/user/modify";

        Map<String, Object> postData = new HashMap<>();
        postData.put("user_name", userName);
        String json = JsonUtil.toJson(postData);

        postApi(url, commonParams(), json, new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }

    /**
     * 注销账号
     */
    public void cancelAccount(@NonNull ApiCallback<Object> callback) {
        String url = baseUrl() + "/vehicle/api/user/cancel";
        // Like logout, the body is an empty JSON object and only the common query keys identify
        // the device.
        postApi(url, commonParams(), "{}", new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }

    /**
     * 获取 APP版本升级信息
     */
    public void getAppVersion(@NonNull ApiCallback<AppVersionData> callback) {
        String url = baseUrl() + "/vehicle/api/app/version";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<AppVersionData>>() {
        }.getType(), callback);
    }


    /**
     * 获取H5-token
     */
    public void getH5Token(@NonNull ApiCallback<H5tokenData> callback) {
        String url = baseUrl() + "/vehicle/api/h5/token";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<H5tokenData>>() {
        }.getType(), callback);
    }

    /**
     * 获取消息通知
     */
    public void getNotifications(@NonNull ApiCallback<NotifyData> callback) {
        String url = baseUrl() + "/vehicle/v1/message/notifications";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<NotifyData>>() {
        }.getType(), callback);
    }

    /**
     * NAV设备信息上传
     */
    public void submitDeviceExtra(Display[] displays, @NonNull ApiCallback<Object> callback) {
        String url = baseUrl() + "/vehicle/v1/device/extra/submit";
        Map<String, String> params = commonParams();
        // These three keys are already in the map from commonParams; putting them again replaces
        // them with the results of the same calls.
        params.put("ch", String.valueOf(DeviceInfo.getChannel2()));
        params.put("device_id", String.valueOf(DeviceInfo.getDeviceId2()));
        params.put("orgid", String.valueOf(DeviceInfo.getLocalDeviceId()));
        // The body is built by screensToJson, which yields an empty object if reading the displays
        // throws.
        String screensJson = screensToJson(displays);
        postApi(url, params, screensJson, new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }

    /**
     * Query carries the identity keys, id and screen data; the JSON body carries only
     * ref_sharer_code and confirm, with confirm serialized as a number.
     */
    public void submitActivity(String id, String ref_sharer_code, int confirm, @NonNull ApiCallback<ActiveCodeCommitData> callback) {
        String url = baseUrl() + "/vehicle/v1/activity/submit";
        Map<String, String> params = commonParams();
        Map<String, Object> map = new HashMap<>();
        params.put("ch", String.valueOf(DeviceInfo.getChannel2()));
        params.put("device_id", String.valueOf(DeviceInfo.getDeviceId2()));
        params.put("orgid", String.valueOf(DeviceInfo.getLocalDeviceId()));
        params.put("id", id);
        params.put("size", DeviceInfo.getScreenSize2());
        params.put("dpi", DeviceInfo.getScreenDpi2());

        params.put("device_model", DeviceInfo.getDeviceModel());
        map.put("ref_sharer_code", ref_sharer_code);
        map.put("confirm", confirm);
        postApi(url, params, JsonUtil.toJson(map), new TypeToken<ApiResponse<ActiveCodeCommitData>>() {
        }.getType(), callback);
    }

    public void queryActivity(String id, String state, String key, @NonNull ApiCallback<ActiveData> callback) {
        String url = baseUrl() + "/vehicle/v1/activity";
        Map<String, String> params = commonParams();
        params.put("id", id);

        params.put("device_model", DeviceInfo.getDeviceModel());
        // state is skipped when empty or when it is the text "null" in any case, so "NULL" or ""
        // leaves the key out while "abc" is sent.
        if (!TextUtils.isEmpty(state) && !state.equalsIgnoreCase("null")) {
            params.put("state", state);
        }
        // key is only checked for emptiness, so the text "null" is still sent as a value.
        if (!TextUtils.isEmpty(key)) {
            params.put("key", key);
        }
        requestApi(url, params, new TypeToken<ApiResponse<ActiveData>>() {
        }.getType(), callback);
    }

    /**
     * 同步时间
     */
    public void syncTime(DataTrackingBean webBean, @NonNull ApiCallback<TimeSyncData> callback) {
        String url = baseUrl() + "/vehicle/v1/time/sync";
        Map<String, String> params = commonParams();

        // Device and app details go in the JSON body, while the query holds only the common keys.
        Map<String, Object> map = new HashMap<>();
        map.put("device_model", DeviceInfo.getDeviceModel());
        map.put("sys_version", DeviceInfo.getSdkVersion());
        map.put("app_version", DeviceInfo.getAppVersionName());
        map.put("size", DeviceInfo.getScreenSize2());
        map.put("dpi", DeviceInfo.getScreenDpi2());
        // 开机时长，单位秒
        map.put("uptime", DeviceInfo.getElapsedRealtime() / 1000L);

        // With a null webBean only the device fields are posted; otherwise the tracking flags are
        // added under the short server key names.
        if (webBean != null) {
            map.put("car_radio", webBean.getData_action());
            map.put("app_login", webBean.getData_login());
            map.put("float_perm", webBean.getData_pm_float());
            map.put("gps_perm", webBean.getData_pm_loction());
            map.put("sdk_login", webBean.getData_sdk_login());
            map.put("gps", webBean.getData_has_loction());
            map.put("sdk_light", webBean.getData_has_sdk_showed());
            map.put("show_light", webBean.getData_has_app_showed());
        }

        postApi(url, params, JsonUtil.toJson(map), new TypeToken<ApiResponse<TimeSyncData>>() {
        }.getType(), callback);
    }

    /**
     * Hits the same endpoint as syncTime but as a GET with no body and only the common keys,
     * through the getUnsafe path.
     */
    public void syncTimeRetry(@NonNull ApiCallback<TimeSyncData> callback) {
        String url = baseUrl() + "/vehicle/v1/time/sync";
        Map<String, String> params = commonParams();
        requestApiWithFlag(url, params, new TypeToken<ApiResponse<TimeSyncData>>() {
        }.getType(), callback, true);
    }

    /**
     * 语音合成
     */
    public void synthesizeVoice(String text, int voice_type, @NonNull ApiCallback<VoiceData> callback) {
        String url = baseUrl() + "/vehicle/v1/tts/synthesize";
        // Text and voice type go in the JSON body, with voice_type serialized as a number.
        Map<String, Object> postData = new HashMap<>();
        postData.put("text", text);
        postData.put("voice_type", voice_type);
        String json = JsonUtil.toJson(postData);
        postApi(url, commonParams(), json, new TypeToken<ApiResponse<VoiceData>>() {
        }.getType(), callback);
    }

    /**
     * 获取语音包列表
     */
    public void getVoiceTypes(@NonNull ApiCallback<List<VoiceTypeData>> callback) {
        String url = baseUrl() + "/vehicle/v1/tts/voice_packages";
        // The TypeToken keeps the element type, so the data field is read as a list of
        // VoiceTypeData objects.
        requestApi(url, commonParams(), new TypeToken<ApiResponse<List<VoiceTypeData>>>() {
        }.getType(), callback);
    }

    /**
     * 选择语音包
     */
    public void selectVoicePackage(int packageNum, @NonNull ApiCallback<SelVoiceTypeData> callback) {
        String url = baseUrl() + "/vehicle/v1/tts/voice_packages/select";
        Map<String, Object> postData = new HashMap<>();
        postData.put("voice_package_num", packageNum);
        postApi(url, commonParams(), JsonUtil.toJson(postData), new TypeToken<ApiResponse<SelVoiceTypeData>>() {
        }.getType(), callback);
    }

    /**
     * 同步地理位置数据
     */
    public void syncLocation(String location, @NonNull ApiCallback<TimeSyncData> callback) {
        // Shares the time sync endpoint with syncTime and syncTimeRetry, but sends location as a
        // query parameter on a regular GET and adds no device details.
        String url = baseUrl() + "/vehicle/v1/time/sync";
        Map<String, String> params = commonParams();
        params.put("location", location);
        requestApi(url, params, new TypeToken<ApiResponse<TimeSyncData>>() {
        }.getType(), callback);
    }

    /**
     * 获取APP报告上传url
     */
    public void getAppPutUrl(long report_time, int type, int content_length, boolean isCompress, @NonNull ApiCallback<UploadUrlData> callback) {
        String url = baseUrl() + "/vehicle/v1/get_app_put_url";
        Map<String, String> params = commonParams();
        params.put("report_time", String.valueOf(report_time));
        params.put("type", String.valueOf(type));
        // content-length is sent as a query parameter, not as an HTTP header.
        params.put("content-length", String.valueOf(content_length));
        // The flag is inverted: txt is "0" when isCompress is true and "1" when it is false.
        params.put("txt", isCompress ? "0" : "1");
        requestApiWithFlag(url, params, new TypeToken<ApiResponse<UploadUrlData>>() {
        }.getType(), callback, true);
    }

    /**
     * 获取对象上传url
     */
    public void getObjectPutUrl(long report_time,int type, int content_length, boolean isCompress,@NonNull  ApiCallback<UploadUrlData> callback) {
        // Same parameters and flag path as getAppPutUrl; only the endpoint path differs.
        String url = baseUrl() + "/vehicle/v1/object_put_url";
        Map<String, String> params = commonParams();
        params.put("report_time", String.valueOf(report_time));
        params.put("type", String.valueOf(type));
        params.put("content-length", String.valueOf(content_length));
        params.put("txt", isCompress ? "0" : "1");
        requestApiWithFlag(url, params, new TypeToken<ApiResponse<UploadUrlData>>() {
        }.getType(), callback, true);
    }

    /**
     * 升级回调
     */
    public void updateCallback(String dst_version, String reason, @NonNull ApiCallback<Object> callback) {
        String url = baseUrl() + "/vehicle/api/update/callback";
        Map<String, String> params = commonParams();
        // String.valueOf on a null String yields the text "null", so a null dst_version is sent as
        // "null", while reason is put as given.
        params.put("dst_version", String.valueOf(dst_version));
        params.put("reason", reason);
        requestApi(url, params, new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }

    /**
     * 新用户引导回调
     */
    public void guideCallback(@NonNull ApiCallback<Object> callback) {
        String url = baseUrl() + "/vehicle/api/guide/callback";
        // Sends only the common keys; the server reply data is not typed.
        requestApi(url, commonParams(), new TypeToken<ApiResponse<Object>>() {
        }.getType(), callback);
    }

    /*调研展示*/
    public void showSurvey(@NonNull ApiCallback<SurveyShowData> callback) {
        // showSurvey and switchSurvey send the same common keys to different paths and both parse
        // SurveyShowData.
        String url = baseUrl() + "/vehicle/api/survey/show";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<SurveyShowData>>() {
        }.getType(), callback);
    }

    /*调研开关*/
    public void switchSurvey(@NonNull ApiCallback<SurveyShowData> callback) {
        String url = baseUrl() + "/vehicle/api/survey/switch";
        requestApi(url, commonParams(), new TypeToken<ApiResponse<SurveyShowData>>() {
        }.getType(), callback);
    }

    /**
     * 创建关联 CALLBACK 与 REQUEST
     *
     * @param url       接口路径
     * @param params    请求参数
     * @param type      范型解析类型
     * @param callback  回调接口
     */
    public <T> void requestApi(final String url, final Map<String, String> params, final Type type, final @NonNull ApiCallback<T> callback) {
        // Plain GET path; equivalent to requestApiWithFlag with flag false.
        requestApiWithFlag(url, params, type, callback, false);
    }

    /**
     * Builds one HttpUtil.StringCallback that turns the raw reply into exactly one ApiCallback
     * call on the main thread, then picks get or getUnsafe by flag.
     */
    public <T> void requestApiWithFlag(final String url, final Map<String, String> params, final Type type, final @NonNull ApiCallback<T> callback, boolean flag) {
        HttpUtil.StringCallback httpCallback =
                new HttpUtil.StringCallback() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            // type must describe ApiResponse<T>; a mismatch surfaces as a parse
                            // failure or a wrongly typed data field.
                            ApiResponse<T> response = JsonUtil.fromJsonType(content, type);
                            // A null parse result, for example from an empty body, is reported as
                            // a parse failure instead of reaching onSuccess.
                            if (response == null) {
                                handler.post(() -> callback.onFailure("JSON解析失败"));
                                return;
                            }
                            // The server's own success flag decides the branch, so an HTTP-level
                            // success can still end in onFailure.
                            if (response.isSuccess()) {
                                handler.post(() -> callback.onSuccess(response));
                            } else {
                                // Business errors both reach the callback and show the server
                                // message as a toast, so callers need not toast again.
                                handler.post(() -> {
                                    callback.onFailure(response.getMsg());
                                    ToastUtil.showToast(response.getMsg());
                                });
                            }
                        } catch (JsonSyntaxException e) {
                            // Only JsonSyntaxException is turned into a failure here; any other
                            // exception thrown while parsing is not caught in this method.
                            handler.post(() -> callback.onFailure("JSON解析失败: " + e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // 时间校验失败（499）时同步服务器时间
                        TimeSyncManager.syncTimeIfNeeded(error);
                        // The raw error has already been passed to TimeSyncManager; only
                        // afterwards is it replaced, so a message containing "Unable to resolve
                        // host" becomes the fixed network text while other errors go through as
                        // they are.
                        String msg = error;
                        //如果是网络异常
                        if (isNetworkError(error)) {
                            msg = "网络异常，请检查后重试。";
                        }
                        final String finalMsg = msg;
                        // Transport failures are handled like business errors: callback first,
                        // then a toast with the same text.
                        handler.post(() -> {
                            callback.onFailure(finalMsg);
                            ToastUtil.showToast(finalMsg);
                        });
                    }
                };
        // Both branches share the same callback, so only the transport call differs.
        if (flag) {
            http.getUnsafe(url, params, httpCallback);
        } else {
            http.get(url, params, httpCallback);
        }
    }

    // ===== POST JSON =====
    public <T> void postApi(final String url, final Map<String, String> params, final String json, final Type type, final @NonNull ApiCallback<T> callback) {
        // The query is appended manually because postJson takes only a URL and a body; an empty
        // map still yields a URL ending in "?".
        final String finalUrl = url + "?" + toQuery(params);
        http.postJson(finalUrl, json, new HttpUtil.StringCallback() {
            // The success and failure handling mirror requestApiWithFlag line for line; a change
            // to one should be made in both so GET and POST callers see the same messages and
            // toasts.
            @Override
            public void onSuccess(String content) {
                try {
                    ApiResponse<T> response = JsonUtil.fromJsonType(content, type);
                    if (response == null) {
                        handler.post(() -> callback.onFailure("JSON解析失败"));
                        return;
                    }
                    if (response.isSuccess()) {
                        handler.post(() -> callback.onSuccess(response));
                    } else {
                        handler.post(() -> {
                            callback.onFailure(response.getMsg());
                            ToastUtil.showToast(response.getMsg());
                        });
                    }
                } catch (JsonSyntaxException e) {
                    handler.post(() -> callback.onFailure("JSON解析失败: " + e.getMessage()));
                }
            }

            @Override
            public void onFailure(String error) {
                // 时间校验失败（499）时同步服务器时间
                TimeSyncManager.syncTimeIfNeeded(error);
                String msg = error;
                //如果是网络异常
                if (isNetworkError(error)) {
                    msg = "网络异常，请检查后重试。";
                }
                final String finalMsg = msg;
                handler.post(() -> {
                    callback.onFailure(finalMsg);
                    ToastUtil.showToast(finalMsg);
                });
            }
        });
    }

    /**
     * Plain substring checks on the error text; for example "SSL handshake aborted" matches, while
     * a timeout message does not and is shown unchanged.
     */
    public boolean isNetworkError(String ex) {
        return ex.contains("Failed to connect to") || ex.contains("Unable to resolve host")||ex.contains("SSL handshake");
    }

    /**
     * Produces an object such as
     * {"screens":[{"id":0,"name":"Built-in","width":1920,"height":720}],"web_view_version":"..."}
     * from the given displays.
     */
    public String screensToJson(Display[] screens) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            // A null array throws inside the try, so the exception is caught and the result is
            // "{}"; screens is attached only after the whole loop succeeds.
            for (Display screen : screens) {
                int id = screen.getDisplayId();
                String name = screen.getName();
                int width = screen.getWidth();
                int height = screen.getHeight();

                // 创建单个屏幕的JSON对象
                JSONObject screenObject = new JSONObject();
                screenObject.put("id", id);
                screenObject.put("name", name);
                screenObject.put("width", width);
                screenObject.put("height", height);

                jsonArray.put(screenObject);
            }
            jsonObject.put("screens", jsonArray);

            // WebView.getCurrentWebViewPackage exists from API 26, so older systems omit
            // web_view_version, as does a null package result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webViewPackageInfo = WebView.getCurrentWebViewPackage();
                if (webViewPackageInfo != null) {
                    String webViewVersion = webViewPackageInfo.versionName;
                    jsonObject.put("web_view_version", webViewVersion);
                }
            }

        } catch (Exception e) {
            // Errors are only printed; the method still returns whatever was added to jsonObject
            // before the exception.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Returns a new HashMap on every call, so each request can add keys without affecting any
     * other request.
     */
    public final Map<String, String> commonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ch", String.valueOf(DeviceInfo.getChannel2()));
        params.put("device_id", String.valueOf(DeviceInfo.getDeviceId2()));
        params.put("orgid", String.valueOf(DeviceInfo.getLocalDeviceId()));
        // os_version is the numeric SDK level as text, for example "29".
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }

    /**
     * The extra key is put last, so a key equal to a common one such as ch replaces the common
     * value.
     */
    public final Map<String, String> paramsWith(String key, String value) {
        Map<String, String> params = commonParams();
        params.put(key, value);
        return params;
    }


    /**
     * Joins entries as key=value with "&", encoding only the values; the order follows HashMap
     * iteration and is unspecified, for example {"state":"a b"} gives "state=a%20b".
     */
    public final String toQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Keys are appended unencoded, so they must already be valid in a query string, as the
            // fixed keys in this class are.
            sb.append(e.getKey()).append("=").append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }

}
