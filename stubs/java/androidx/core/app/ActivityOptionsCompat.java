// Stand-in for AndroidX ActivityOptionsCompat (androidx.core.app): options handed to an activity start.
package androidx.core.app;

import android.os.Bundle;

public class ActivityOptionsCompat {
    protected ActivityOptionsCompat() {
    }

    public Bundle toBundle() {
        return null;
    }
}
