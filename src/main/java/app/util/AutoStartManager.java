/*
 * Decides from stored settings and preferences what to report to an auto-start callback, and holds
 * a lazily created shared instance. checkAutoStart acts only when the stored device model type
 * contains a fixed marker string. It needs a positive server time base and asks for a refresh a
 * bounded number of times when there is none. It then compares the version, flag and time kept in
 * the "app" preferences, passes two booleans to the callback, and resets that stored state when
 * the app version changes.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import app.guide.WindowUtil;

public final class AutoStartManager {

    public static final Companion Companion = new Companion();
    public static AutoStartManager instance;
    // 重试计数置为-1
    public int retryCount = -1;

    public final void checkAutoStart(Function2<? super Boolean, ? super Boolean, Unit> callback) {
        if (UserSettingsManager.getInstance().getSettings().getDevice_model_type() != null) {
            String device_model_type = UserSettingsManager.getInstance().getSettings().getDevice_model_type();

            boolean isbyd = StringsKt.contains(device_model_type, "biyadi", false);
            //2.0整车判断
            String device_model_type2 = UserSettingsManager.getInstance().getSettings().getDevice_model_type();
            // The second marker contains the first, so isbyd2 can be true only when isbyd is also
            // true.
            boolean isbyd2 = StringsKt.contains(device_model_type2, "biyadi_2", false);
            //日志打印
            AppLog.logError("--zhangsan-isbyd : " + isbyd + " ， " + "-type：" + UserSettingsManager.getInstance().getSettings().getDevice_model_type());
            Log.e("--zhangsan-isbyd", "-is2.0:" + isbyd2 + "-model:" + UserSettingsManager.getInstance().getSettings().getDevice_model_type());
            if (isbyd) {
                long lastTime_ = SpHelper.getLong("app", "cur_version_has_auto_start_time", 0L);
                String curVersion = SpHelper.getString("app", "cur_version", "");
                String appVersion = DeviceInfo.getAppVersionName();

                AppLog.logError(
                        "servtime:" + DeviceInfo.getServerTimeBase() +
                                " opentime:" + DeviceInfo.getElapsedRealtime() +
                                " value:" + (DeviceInfo.getServerTimeBase() - DeviceInfo.getElapsedRealtime()) +
                                " lastAutotime:" + lastTime_ +
                                " value:" + (((DeviceInfo.getServerTimeBase() - DeviceInfo.getElapsedRealtime())) > lastTime_));
                // Without a server time base the method returns with no callback; after three
                // refresh requests later calls return without requesting more.
                if (DeviceInfo.getServerTimeBase() <= 0L) {
                    if (retryCount < 2) {
                        retryCount++;
                        WindowUtil.refreshServerData();
                    }
                    return;
                } else if (DeviceInfo.getServerTimeBase() - DeviceInfo.getElapsedRealtime() > lastTime_) {//时间条件成立
                    SpHelper.putBoolean("app", "cur_version_has_auto_start", false);
                }
                // On first run or a version change, the callback gets (false, false) when the app
                // was killed on a second-marker device and (true, false) otherwise; the flag and
                // time are then reset and the version stored, so the next call reaches the flag
                // checks.
                if (TextUtils.isEmpty(curVersion) || !curVersion.equals(appVersion)) {
                    if (BackgroundKillTimer.Companion.obtainInstance().getAppBeKilled() && isbyd2) {
                        if (callback != null) {
                            callback.invoke(Boolean.FALSE, Boolean.FALSE);
                        }
                    } else if (callback != null) {
                        callback.invoke(Boolean.TRUE, Boolean.FALSE);
                    }
                    SpHelper.putBoolean("app", "cur_version_has_auto_start", false);
                    SpHelper.putLong("app", "cur_version_has_auto_start_time", 0L);
                    SpHelper.putString("app", "cur_version", appVersion);
                    return;
                }
                if (!SpHelper.getBoolean("app", "cur_version_has_auto_start", false)) {
                    if (BackgroundKillTimer.Companion.obtainInstance().getAppBeKilled() && isbyd2) {
                        if (callback != null) {
                            callback.invoke(Boolean.FALSE, Boolean.FALSE);
                        }
                    } else if (callback != null) {
                        callback.invoke(Boolean.TRUE, Boolean.FALSE);
                    }
                } else if (BackgroundKillTimer.Companion.obtainInstance().getAppBeKilled() && isbyd2 && callback != null) {
                    callback.invoke(Boolean.FALSE, Boolean.TRUE);
                }
            }
        }
    }

    public static final class Companion {

        public Companion() {
        }

        /**
         * Delegates to the static accessors, so both entry points share the one instance field.
         */
        public final AutoStartManager getInstance() {
            if (AutoStartManager.getInstance() == null) {
                AutoStartManager.setInstance(new AutoStartManager());
            }
            return AutoStartManager.getInstance();
        }
    }

    /**
     * The form the Kotlin callers reach; it creates the shared instance like Companion.getInstance.
     */
    public static final AutoStartManager getInstance() {
        if (instance == null) {
            instance = new AutoStartManager();
        }
        return instance;
    }

    public static final void setInstance(AutoStartManager autoStartManager) {
        instance = autoStartManager;
    }

}
