// Stand-in for AndroidX OnApplyWindowInsetsListener (androidx.core.view): insets callback with WindowInsetsCompat.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
