/*
 * Runs an endless pulsing scale-and-fade animation on a view while the guide window is in its
 * in-service state, keeping at most one running animation set per instance. startPulse always
 * stops the previous set first and stores the new one so stopPulse can cancel it; the Companion
 * lazily creates the shared instance.
 */
package app.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.guide.GuideWindow;

public final class PulseAnimator {

    /**
     * Holds the running set, or null when no pulse is active.
     */
    public AnimatorSet animatorSet;

    public static PulseAnimator instance;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {

        }
        /**
         * Creates the shared instance on first call and returns that same instance afterwards.
         */
        public final PulseAnimator getInstance() {
            if (PulseAnimator.getInstance() == null) {
                PulseAnimator.setInstance(new PulseAnimator());
            }

            return PulseAnimator.getInstance();
        }

    }

    /**
     * Calling with any other guide state still cancels the old pulse but starts nothing, leaving
     * the view unanimated.
     */
    public final void startPulse(View view) {
        stopPulse();
        if (GuideWindow.getInstance().getState() == GuideWindow.GuideState.APP_IN_SERVICES) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, new float[]{1.1F, 1.0F});
            // Each repeats forever, reversing, so scale swings 1.1 → 1.0 → 1.1 without end, and
            // alpha swings 1.0 → 0.8.
            scaleX.setRepeatCount(ValueAnimator.INFINITE);
            scaleX.setRepeatMode(ValueAnimator.REVERSE);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, new float[]{1.1F, 1.0F});
            scaleY.setRepeatCount(ValueAnimator.INFINITE);
            scaleY.setRepeatMode(ValueAnimator.REVERSE);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{1.0F, 0.8F});
            alpha.setRepeatCount(ValueAnimator.INFINITE);
            alpha.setRepeatMode(ValueAnimator.REVERSE);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY, alpha);
            // The 1000 ms duration applies to each child animator, so one swing in either
            // direction takes one second.
            animatorSet.setDuration(1000L);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.start();
            this.animatorSet = animatorSet;
        }
    }

    /**
     * Safe to call when nothing is running; clearing the field makes a second call a no-op.
     */
    public final void stopPulse() {
        AnimatorSet animatorSet = this.animatorSet;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        this.animatorSet = null;
    }

    public static final PulseAnimator getInstance() {
        return instance;
    }

    public static final void setInstance(PulseAnimator pulseAnimator) {
        PulseAnimator.instance = pulseAnimator;
    }

}
