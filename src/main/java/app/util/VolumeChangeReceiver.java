/*
 * Listens for the system volume broadcast. When the voice settings have player_type 1 and
 * api_level 1, it turns the current stream level into a 0–100 value, stores it in the voice
 * settings, and posts an empty MessageEvent to tell EventBus subscribers. The registered flag
 * makes repeated register or unregister calls harmless.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.aldanix.nav.bean.MessageEvent;
import com.aldanix.nav.bean.UserSettingsData;

import org.greenrobot.eventbus.EventBus;

public class VolumeChangeReceiver extends BroadcastReceiver {
    public final Context context;
    public boolean registered = false;

    public VolumeChangeReceiver(Context context) {
        this.context = context;
    }

    public void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
            UserSettingsData settings = UserSettingsManager.getInstance().getSettings();
            if (settings != null && settings.getVoice().getPlayer_type() == 1 && settings.getVoice().getApi_level() == 1) {
                AppLog.logDebug("VolumeChangeReceiver", "收到音量变化广播");
                float volumeFraction = AudioPlayer.getInstance().getVolumeFraction(context);
                // Truncates toward zero, so a fraction of 0.333 is stored as 33.
                int volume = (int) (volumeFraction * 100);
                UserSettingsManager.getInstance().getSettings().getVoice().setVolume(volume);
                EventBus.getDefault().post(new MessageEvent(""));
            }
        }
    }
}
