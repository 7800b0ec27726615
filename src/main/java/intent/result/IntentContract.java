/*
 * Base for launchers that start a request from an input; launch forwards the input to startIntent
 * with no activity options.
 */
package intent.result;

import android.annotation.SuppressLint;

/**
 * 以输入参数发起请求的抽象启动器
 * @param <I> 输入类型
 */
public abstract  class IntentContract<I> {
    public abstract void reset();
    public void launch(@SuppressLint("UnknownNullness") I input) {
        startIntent(input, null);
    }
    public abstract void startIntent(@SuppressLint("UnknownNullness") I input, androidx.core.app.ActivityOptionsCompat options);
}
