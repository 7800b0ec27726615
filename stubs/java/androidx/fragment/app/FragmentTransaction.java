// Stand-in for AndroidX FragmentTransaction (androidx.fragment.app): wraps a platform FragmentTransaction.
package androidx.fragment.app;

/**
 * Each op goes straight to a platform transaction on the fragment's platform peer, whereas
 * AndroidX records its own ops.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction mPlatform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        mPlatform = platform;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        mPlatform.add(fragment.mHost, tag);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mPlatform.add(containerViewId, fragment.mHost, tag);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mPlatform.hide(fragment.mHost);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mPlatform.show(fragment.mHost);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mPlatform.remove(fragment.mHost);
        return this;
    }

    public int commit() {
        return mPlatform.commit();
    }

    public int commitAllowingStateLoss() {
        return mPlatform.commitAllowingStateLoss();
    }
}
