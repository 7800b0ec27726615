/*
 * Builds a horizontal, vertically centred title bar by inflating a layout that holds a back image
 * and a title text. It fills the title from the XML attribute when one is given, and callers can
 * later change the title or attach a back-click handler through the public methods.
 */
package com.aldanix.nav.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mojoxing.light.R;

import app.ui.styleable.StyleableAttrs;

/**
 * @File CommTitleBarView.java
 * @desc 通用标题栏组件
 */
public class CommTitleBarView extends LinearLayout {

    public ImageView backButton;
    public TextView titleView;

    public CommTitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommTitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The three-argument constructor calls this, and the two-argument one reaches it with a zero
     * default style attribute. The layout must be inflated before the two findViewById calls, or
     * both fields stay null.
     */
    public final void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.view_comm_title_bar, this, true);

        // 获取子视图
        backButton = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);

        // 处理自定义属性
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.CommTitleBarView);
            // Index 0 is the first attribute of the StyleableAttrs.CommTitleBarView set. A null
            // result means no title was given in XML, so the layout's own text is kept.
            String titleText = a.getString(0);
            if (titleText != null) {
                titleView.setText(titleText);
            }
            // Releases the typed array once the title has been read; it must not be used after
            // this.
            a.recycle();
        }
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
