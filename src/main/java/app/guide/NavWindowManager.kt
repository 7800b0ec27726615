/*
 * Holds one process-wide navigation floating window, created on first need from the application
 * context, together with a lock flag and a few settings. saveWindowPosition reaches the window
 * through the singleton and reads its layout params and root view width. It stores an adjusted x
 * offset through SpHelper under the "window" group, and for position 0 it also stores a centre.
 * showLockIcon shows the lock state image and hides it three seconds later with a countdown timer.
 */
package app.guide

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.mojoxing.light.R

import app.util.AppContext
import app.util.ScreenUtil
import app.util.SpHelper
import app.window.NavFloatWindow

class NavWindowManager {
    private var density: Float = 0f
    private var window: NavFloatWindow? = null
    private var locked: Boolean = false
    private var mode: Int = 0
    private var hideTimer: CountDownTimer? = null

    /**
     * Requires the window and rl_root to exist while the nav bar shows. For example, width 400,
     * rl_root 300, x 100, 15dp = 45px gives savedX = 100 - (200 - 150) + 45 = 95 and a centre of 295.
     * The centre is saved only for position 0.
     */
    fun saveWindowPosition(position: Int) {
        if (NavWindow.getInstance().isNavBarShowing()) {
            val halfWidth = getInstance().getWindow()?.windowParams?.width!! / 2
            val halfRootWidth = (getInstance().getWindow()?.findViewById<RelativeLayout>(R.id.rl_root)
                ?.width!!) / 2
            val x = getInstance().getWindow()?.windowParams?.x
            // Position 0 shifts x left by the gap between the half-widths and adds 15dp. Any other
            // position does the reverse and stores no centre. With the numbers above, a non-zero
            // position gives 100 + 50 - 45 = 105.
            if (position == 0) {
                val savedX = x?.minus(halfWidth - halfRootWidth)?.plus(ScreenUtil.dpToPx(15f))
                val savedCenterX = savedX?.plus(halfWidth)
                SpHelper.putInt("window", "nav_window_x", savedX!!)
                SpHelper.putInt("window", "nav_window_center_x", savedCenterX!!)
            } else {
                val savedX = x?.plus(halfWidth - halfRootWidth)?.minus(ScreenUtil.dpToPx(15f))
                SpHelper.putInt("window", "nav_window_x", savedX!!)
            }

        }
    }

    /**
     * Unlike getWindow, this never returns null on a first call, because it creates the window
     * beforehand.
     */
    fun requireWindow(): NavFloatWindow? {
        ensureWindow()
        return window
    }


    fun getWindow(): NavFloatWindow? {
        return window
    }

    fun ensureWindow() {
        if (window == null) {
            // Created once and reused by later calls, since nothing shown clears the field.
            window = NavFloatWindow(AppContext.getContext())
        }
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun setDensity(density: Float) {
        this.density = density
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun showLockIcon(lockIconImg: ImageView, isGuiding: Boolean) {
        // The lock state wins: a locked manager shows the lock icon even while guiding, and only
        // the unlocked case picks the guide variant.
        val iconRes = when {
            locked -> R.mipmap.icon_lock
            isGuiding -> R.mipmap.icon_unlock_guid
            else -> R.mipmap.icon_un_lock
        }
        lockIconImg.setImageResource(iconRes)
        lockIconImg.visibility = View.VISIBLE

        // Cancelling the earlier countdown stops it from hiding the icon early after a newer call.
        // Each call therefore restarts the full three seconds.
        hideTimer?.cancel()
        hideTimer = null
        // 3000 ms total with 1000 ms ticks; only onFinish acts.
        hideTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                //Unused
            }

            override fun onFinish() {
                lockIconImg.visibility = View.INVISIBLE
            }
        }
        hideTimer?.start()
    }

    companion object {
        /**
         * Synchronized lazy init gives at most one instance even when the first getInstance calls
         * race across threads.
         */
        private val INSTANCE_HOLDER = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NavWindowManager() }
        fun getInstance(): NavWindowManager = INSTANCE_HOLDER.value
    }
}
