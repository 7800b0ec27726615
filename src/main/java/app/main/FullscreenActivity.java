/*
 * Base activity that keeps its window in immersive-sticky full screen by setting the decor view's
 * system UI flags in onCreate and again each time the window regains focus, except on channel
 * "1008".
 */
package app.main;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.util.DeviceInfo;

/**
 * Base of the app's pages: hides the status and navigation bars (immersive sticky). Channel 1008
 * keeps its system bars, as in BaseDialogFragment.
 */
public class FullscreenActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A dialog or the system may bring the bars back; they are hidden again when focus returns.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    private void hideSystemBars() {
        if (!DeviceInfo.getChannel2().equals("1008")) { //1008渠道不设置全屏
            // The LAYOUT_ flags lay content out behind the bars so it does not jump when they show
            // or hide; IMMERSIVE_STICKY lets a swipe reveal the bars only briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
