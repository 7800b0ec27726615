// Stand-in for AndroidX FragmentManager (androidx.fragment.app): wraps the activity's platform FragmentManager.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final android.app.FragmentManager mPlatform;

    FragmentManager(android.app.FragmentManager platform) {
        mPlatform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mPlatform.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(mPlatform.findFragmentByTag(tag));
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment peer : mPlatform.getFragments()) {
            Fragment fragment = Fragment.of(peer);
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }
}
