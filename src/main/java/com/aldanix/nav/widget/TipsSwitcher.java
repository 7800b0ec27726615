/*
 * Shows a list of HTML-formatted tips one at a time and rotates them with a vertical animation.
 * setTips parses and stores the tips and shows the first without animation. When there are two or
 * more, it queues a delayed message on a handler, and each message moves to the next tip and
 * queues the other message code, so the two codes take turns and the tips keep cycling. Attaching
 * to a window restarts a stopped rotation, detaching removes pending messages, and rotation only
 * starts on API 21 and above.
 */
package com.aldanix.nav.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mojoxing.light.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @File TipsSwitcher.java
 * @desc 轮询提示
 */
public class TipsSwitcher extends TextSwitcher {
    /**
     * Line limit applied to each TextView made by the factory, and again to the visible view
     * whenever its text is set directly.
     */
    public int maxLines;
    /**
     * Index into tips of the tip on screen; setTips resets it to 0.
     */
    public int currentIndex;
    public List<CharSequence> tips;
    public Handler rotationHandler;
    /**
     * Message codes and their delays in milliseconds. Both codes lead to the same step in
     * RotationCallback and differ only in which code is queued next, so with the defaults a new
     * tip appears every 5000 ms.
     */
    public int showNextWhat = 0, showNextDelay = 5000;
    public int resetWhat = 1, resetDelay = 5000;

    public TipsSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxLines = 1;
        currentIndex = 0;
        initViews();
    }

    public final void initViews() {
        tips = new ArrayList<>();
        rotationHandler = new Handler(new RotationCallback());
        // The switcher calls this factory for its two child views, so every tip view shares the
        // same size, colour, ellipsis at the end and left gravity.
        setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tip_size));
                textView.setTextColor(Color.BLACK);
                textView.setMaxLines(maxLines);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setGravity(Gravity.LEFT);
                textView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                return textView;
            }
        });
        // In the layout editor no animations are loaded, and a fixed placeholder text is shown
        // instead.
        if (isInEditMode()) {
            setCurrentText("预览模式文本");
        } else {
            setInAnimation(getContext(), R.anim.vertical_switcher_in);
            setOutAnimation(getContext(), R.anim.vertical_switcher_out);
        }
    }

    /**
     * Replaces the text of the visible child with no animation, applying maxLines again first.
     */
    @Override
    public void setCurrentText(CharSequence text) {
        TextView tipView = (TextView) getCurrentView();
        tipView.setMaxLines(maxLines);
        tipView.setText(text);
    }

    /**
     * Writes into the hidden child and then swaps it in, so the in and out animations run.
     */
    @Override
    public void setText(CharSequence text) {
        TextView tipView = (TextView) getNextView();
        tipView.setText(text);
        showNext();
    }

    /**
     * Pending messages are removed before the list is replaced, so a rotation from the old list
     * cannot advance the new one. An empty call shows an empty string and schedules nothing, and a
     * single tip is shown but never rotated.
     */
    public void setTips(String... tip) {
        if (rotationHandler != null) {
            rotationHandler.removeMessages(showNextWhat);
            rotationHandler.removeMessages(resetWhat);
            currentIndex = 0;
            tips.clear();
            for (int i = 0; i < tip.length; i++) {
                tips.add(Html.fromHtml(tip[i]));
            }
            if (!tips.isEmpty()) {
                setCurrentText(tips.get(currentIndex));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tips.size() > 1) {
                    rotationHandler.sendEmptyMessageDelayed(showNextWhat, showNextDelay);
                }
            } else {
                setCurrentText("");
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A rotation stopped by a detach starts again when the view is back on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tips.size() > 1
                && !rotationHandler.hasMessages(showNextWhat) && !rotationHandler.hasMessages(resetWhat)) {
            rotationHandler.sendEmptyMessageDelayed(showNextWhat, showNextDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Off screen the rotation stops, so the handler no longer holds this view and its activity.
        rotationHandler.removeMessages(showNextWhat);
        rotationHandler.removeMessages(resetWhat);
        super.onDetachedFromWindow();
    }

    /**
     * Handles both message codes and advances currentIndex with wrap-around. With three tips, 0
     * becomes 1, then 2, then 3 is past the end and turns back to 0. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    public class RotationCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            currentIndex++;
            if (currentIndex > tips.size() - 1) {
                currentIndex = 0;
            }
            setText(tips.get(currentIndex));
            if (rotationHandler != null) {
                if (msg.what == showNextWhat) {
                    rotationHandler.sendEmptyMessageDelayed(resetWhat, resetDelay);
                } else if (msg.what == resetWhat) {
                    rotationHandler.sendEmptyMessageDelayed(showNextWhat, showNextDelay);
                }
            }
            return false;
        }
    }
}
