/*
 * Keeps the user's settings in memory, backed by JSON in SpHelper under
 * device/device_settings_service, and pushes them to LightController and the server. getSettings
 * looks in memory first, then at the stored JSON if it passes isValidSettings, and otherwise
 * builds defaults, which stay in memory but are not written to storage. saveSettings updates
 * memory and storage together; clearCache makes the next getSettings read storage again. The apply
 * methods read through getSettings, so they never see a null settings object. reportSettings keeps
 * the settings whose upload failed in tmpUploadLocal and clears it on success.
 */
package app.util;

import com.aldanix.nav.bean.UserSettingsData;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.NavApi;
import app.light.LightController;

/**
 * 用户设置缓存与同步。
 */
public class UserSettingsManager {

    public static UserSettingsManager instance;
    /** 本地缓存 */
    public UserSettingsData localUserSettingsData;
    /** 上报失败时暂存的设置 */
    public UserSettingsData tmpUploadLocal;
    /** 设置变更标记（VoiceTypeChooseActivity 离开时重置） */
    public boolean settingsChanged;



    public static UserSettingsManager getInstance() {
        if (instance == null) {
            instance = new UserSettingsManager();
        }
        return instance;
    }

    public void setSettingsChanged(boolean changed) {
        settingsChanged = changed;
    }

    /** 清空本地缓存 */
    public void clearCache() {
        localUserSettingsData = null;
    }

    /** 获取设置缓存，必要时生成默认值。 */
    public UserSettingsData getSettings() {
        // Storage is read only while the cache is empty; once defaults or stored settings are
        // cached, later calls return them until clearCache.
        if (localUserSettingsData == null) {
            AppLog.logDebug("UserSettingsDataUtil", "getUserSettingsCache: localUserSettingsData is null, try to get from service");
            UserSettingsData settings = loadSettings();
            if (isValidSettings(settings)) {
                localUserSettingsData = settings;
            }
        }

        if (localUserSettingsData == null) {
            AppLog.logDebug("UserSettingsDataUtil", "getUserSettingsCache: localUserSettingsData is null, try to get default");
            // Defaults are only cached, so the stored JSON, valid or not, is left as it was.
            localUserSettingsData = createDefaultSettings();
        }

        return localUserSettingsData;
    }

    /**
     * Defaults: distance shown, background 1, opacity 100, feature and theme mode 1, voice mute 1
     * at level 2 and volume 80, mix level 0.
     */
    public UserSettingsData createDefaultSettings() {
        UserSettingsData settings = new UserSettingsData();
        UserSettingsData.FloatWin floatWin = new UserSettingsData.FloatWin();
        floatWin.setShow_distance(1);
        floatWin.setBackground(1);
        floatWin.setOpacity(100);
        settings.setFloat_win(floatWin);
        UserSettingsData.Feature feature = new UserSettingsData.Feature();
        feature.setMode(1);
        settings.setFeature(feature);
        
        UserSettingsData.Voice voice = new UserSettingsData.Voice();
        voice.setMute(1);
        voice.setLevel(2);
        voice.setVolume(80);
        settings.setVoice(voice);
        
        UserSettingsData.Theme theme = new UserSettingsData.Theme();
        theme.setMode(1);
        settings.setTheme(theme);
        
        UserSettingsData.Mix mix = new UserSettingsData.Mix();
        mix.setLevel(0);
        settings.setMix(mix);
        
        return settings;
    }

    public UserSettingsData loadSettings() {
        String settingsJson = SpHelper.getString("device", "device_settings_service", null);
        if (settingsJson != null && !settingsJson.isEmpty()) {
            // JsonUtil returns null for broken JSON, which isValidSettings then rejects.
            return JsonUtil.fromJson(settingsJson, UserSettingsData.class);
        }
        return null;
    }

    public boolean isValidSettings(UserSettingsData settings) {
        // A theme mode above 0 is the test for usable stored settings; the defaults pass with mode
        // 1.
        return settings != null && settings.getTheme() != null && settings.getTheme().getMode() > 0;
    }

    public void saveSettings(UserSettingsData settings) {
        if (settings == null) {
            return;
        }
        // The cache is updated before the write, so a failed write still leaves the new settings
        // in memory.
        localUserSettingsData = settings;
        
        try {
            String json = JsonUtil.toJson(settings);
            SpHelper.putString("device", "device_settings_service", json);
        } catch (Exception e) {
            AppLog.logError("保存用户设置失败: " + e.getMessage());
        }
    }

    public void applyVoiceSettings() {
        UserSettingsData.Voice voice = getSettings().getVoice();
        
        int cameraVoice = 0;
        int safeVoice = 0;
        // Non-VIP users get camera broadcast 0 and a safety reminder of 0 whatever their stored
        // voice settings say.
        if (VipManager.getInstance().isVip()) {
            cameraVoice = voice.getElectronic_eye_broadcast();
            safeVoice = voice.getSafety_reminder();
            LightController.setCameraEnabled(cameraVoice);
        } else {
            LightController.setCameraEnabled(0);
        }
        LightController.setSafeAlert(safeVoice);
    }

    public void applyLvboSettings() {
        LightController.setLvboOpen(getSettings().getFloat_win().getShow_lvbo());
    }

    public void applyVoiceLevel() {
        UserSettingsData.Voice voice = getSettings().getVoice();
        int level = voice.getLevel();
        int mute = voice.getMute();
        // A mute value of 0 sends level -1; any other mute value sends the stored level, e.g. 2
        // for the defaults.
        if (mute == 0) {
            LightController.setTtsLevel(-1);
            return;
        }
        LightController.setTtsLevel(level);
    }

    /** 上报设置到服务器，失败时暂存。 */
    public void reportSettings(UserSettingsData settings) {
        NavApi.getInstance().submitSettings(settings, new ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResponse<Object> response) {
                tmpUploadLocal = null;
            }

            @Override
            public void onFailure(String error) {
                AppLog.logError("等级上报失败: " + error);
                // Keeps the settings that failed to upload; within this class it is only set here
                // and cleared on a later success.
                tmpUploadLocal = settings;
            }
        });
    }
}
