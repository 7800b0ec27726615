package com.aldanix.nav.feature.main;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aldanix.nav.util.ClusterDisplayManager;

import app.main.FullscreenActivity;

/**
 * Host activity for the cluster display.
 *
 * Reports the display it runs on and its metrics to the ClusterDisplayManager when created and
 * when the configuration changes, and releases itself from the manager when destroyed.
 */
public final class ClusterHostActivity extends FullscreenActivity {

    public FrameLayout container;

    public final FrameLayout getContainer() {
        // Returns null until onCreate has built the container.
        return container;
    }

    /**
     * Updates display information in cluster display manager.
     */
    public final void updateDisplayInfo() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Activity.getDisplay() is only available from API 30; older versions fall back to the
        // window manager's default display.
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay();
        // A null display is reported to the manager as display id 0.
        int displayId = display != null ? display.getDisplayId() : 0;
        ClusterDisplayManager.INSTANCE.updateDisplay(this, displayId, displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplayInfo();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.container = new FrameLayout(this);
        // Uses MATCH_PARENT for width and height. The container must be created
        // first, or null would be set as content.
        setContentView(getContainer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updateDisplayInfo();
    }

    @Override
    public void onDestroy() {
        // Pairs with the updateDisplay calls; every instance that reported itself is released
        // here.
        ClusterDisplayManager.INSTANCE.release(this);
        super.onDestroy();
    }
}
