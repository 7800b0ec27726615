// Stand-in for AndroidX FragmentActivity (androidx.fragment.app): hands out the support FragmentManager.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {
    private FragmentManager mFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mFragmentManager;
    }
}
