/*
 * Six single-character boxes for a verification code. Typing in a box moves focus to the next one,
 * and a character in the last box runs a check that hides the keyboard and passes the joined code
 * to the listener. Delete clears the last filled box, while clicks and focus changes keep the
 * cursor from landing past the first empty box, so digits go in from left to right. The listener
 * also hears about each deletion.
 */
package com.aldanix.nav.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mojoxing.light.R;

/**
 * @File VerificationCodeInputView.java
 * @desc 验证码输入框
 */
public class VerificationCodeInputView extends LinearLayout {

    /**
     * Fixed at six boxes in init, in left-to-right order; every index helper and listener relies
     * on this order.
     */
    public EditText[] digitInputs;
    public OnCodeCompleteListener listener;

    public VerificationCodeInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * One key listener shared by all boxes. On a delete key press it clears the last filled box,
     * whichever box has focus: with boxes 0 to 2 filled, box 2 is cleared and focused. The event
     * is consumed only when a box was cleared; with all boxes empty it falls through to default
     * handling.
     */
    private boolean onDigitKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                int index = lastFilledIndex();
                if (index != -1) {
                    digitInputs[index].setText("");
                    digitInputs[index].requestFocus();
                    if (listener != null) {
                        listener.onDigitDeleted();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If every box is filled, the first empty index is -1 and the clicked box keeps focus.
     * Otherwise a click past the first gap jumps there: with boxes 0 and 1 filled, clicking box 4
     * focuses box 2, while clicking box 1 stays on box 1.
     */
    private void onDigitClick(final int viewIndex, View v) {
        int index = firstEmptyIndex();
        if (index == -1) {
            index = viewIndex;
        }
        if (viewIndex > index) {
            digitInputs[index].requestFocus();
            focusAndShowKeyboard(digitInputs[index]);
        } else {
            digitInputs[viewIndex].requestFocus();
            focusAndShowKeyboard(digitInputs[viewIndex]);
        }
    }

    /**
     * Applies the same redirect on gaining focus, which also covers focus moved by the keyboard or
     * by code. The redirect target is the first empty box itself, so its own focus event does not
     * redirect again.
     */
    private void onDigitFocusChange(final int viewIndex, View v, boolean hasFocus) {
        if (hasFocus) {
            int index = firstEmptyIndex();
            if (index != -1 && viewIndex > index) {
                digitInputs[index].requestFocus();
                focusAndShowKeyboard(digitInputs[index]);
            }
        }
    }

    /**
     * Joins box texts left to right and stops at the first empty box. The callback fires only when
     * all six boxes hold text and the total length is exactly 6, so a box holding more than one
     * character keeps it from firing.
     */
    public final void checkComplete() {
        boolean allDigitsEntered = true;
        StringBuilder codeBuilder = new StringBuilder();
        for (EditText editText : digitInputs) {
            String digit = editText.getText().toString();
            if (!digit.isEmpty()) {
                codeBuilder.append(digit);
            } else {
                allDigitsEntered = false;
                break;
            }
        }
        if (allDigitsEntered && codeBuilder.length() == 6) {
            Log.d("VerificationCodeInput", "Verification code complete");
            hideKeyboard();
            if (listener != null) {
                listener.onCodeComplete(codeBuilder.toString());
            }
        }
    }

    /**
     * Emptying the boxes does not move focus through the text watcher, since the watcher only acts
     * on non-empty text.
     */
    public void clear() {
        for (EditText editText : digitInputs) {
            editText.setText("");
        }
        if (digitInputs.length > 0) {
            digitInputs[0].requestFocus();
            focusAndShowKeyboard(digitInputs[0]);
        }
    }

    /**
     * Returns -1 when every box holds text.
     */
    public final int firstEmptyIndex() {
        for (int i = 0; i < digitInputs.length; i++) {
            if (digitInputs[i].getText().toString().isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when every box is empty.
     */
    public final int lastFilledIndex() {
        for (int i = digitInputs.length - 1; i >= 0; i--) {
            if (!digitInputs[i].getText().toString().isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * The layout must be inflated before the boxes are looked up, and listeners are bound before
     * the first box gets its initial focus.
     */
    public final void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_verification_code_input, this, true);

        digitInputs = new EditText[6];
        digitInputs[0] = findViewById(R.id.et_digit_1);
        digitInputs[1] = findViewById(R.id.et_digit_2);
        digitInputs[2] = findViewById(R.id.et_digit_3);
        digitInputs[3] = findViewById(R.id.et_digit_4);
        digitInputs[4] = findViewById(R.id.et_digit_5);
        digitInputs[5] = findViewById(R.id.et_digit_6);

        bindWatchers();
        bindClickListeners();

        // Initial focus
        digitInputs[0].requestFocus();
        focusAndShowKeyboard(digitInputs[0]);
    }

    public final void bindWatchers() {
        for (int i = 0; i < digitInputs.length; i++) {
            final int index = i;
            EditText input = digitInputs[index];

            // 文本监听器 - 自动跳转和验证
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only non-empty text moves focus, so clearing a box leaves focus where it is.
                    // Typing in the last box runs the completeness check instead of moving on.
                    if (s.length() > 0) {
                        if (index == digitInputs.length - 1) {
                            checkComplete();
                        } else if (index + 1 < digitInputs.length) {
                            digitInputs[index + 1].requestFocus();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // 按键监听器 - 处理删除
            input.setOnKeyListener((v, keyCode, event) -> onDigitKey(v, keyCode, event));

        }
    }

    public final void bindClickListeners() {
        for (int i = 0; i < digitInputs.length; i++) {
            final int index = i;
            EditText input = digitInputs[i];
            // 点击监听器 - 自动定位到空位置
            input.setOnClickListener(v -> onDigitClick(index, v));
            // 焦点监听器
            input.setOnFocusChangeListener((v, hasFocus) -> onDigitFocusChange(index, v, hasFocus));
        }
    }

    /**
     * SHOW_IMPLICIT asks the input method to show the keyboard without forcing it. Focus is only
     * requested when the input method service is available.
     */
    public final void focusAndShowKeyboard(View view) {
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setOnCodeCompleteListener(OnCodeCompleteListener listener) {
        this.listener = listener;
    }

    // 回调接口
    public interface OnCodeCompleteListener {

        void onCodeComplete(String code);

        void onDigitDeleted();
    }
}
