// Stand-in for AndroidX Fragment (androidx.fragment.app): runs on a platform android.app.Fragment peer.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private static final String KEY_CLASS = "androidx.fragment:class";
    private static final String KEY_ARGS = "androidx.fragment:args";

    // The platform fragment the FragmentManager runs. Its arguments hold this class name and
    // this fragment's arguments, so a peer re-created after a restart can rebuild its fragment.
    Host mHost;
    private Bundle mArguments;

    public Fragment() {
        mHost = new Host();
        mHost.owner = this;
        Bundle state = new Bundle();
        state.putString(KEY_CLASS, getClass().getName());
        mHost.setArguments(state);
    }

    static Fragment of(android.app.Fragment peer) {
        return peer instanceof Host ? ((Host) peer).owner() : null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) mHost.getActivity();
    }

    public final FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public Context getContext() {
        return mHost.getContext();
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public void setArguments(Bundle args) {
        // No state check is made, so the arguments change at any time, whereas AndroidX throws
        // IllegalStateException once the fragment is added and its state is saved.
        mArguments = args;
        mHost.getArguments().putBundle(KEY_ARGS, args);
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final LayoutInflater getLayoutInflater() {
        return mHost.getLayoutInflater();
    }

    public void startActivity(Intent intent) {
        mHost.startActivity(intent);
    }

    public final boolean isAdded() {
        return mHost.isAdded();
    }

    public final boolean isVisible() {
        return mHost.isVisible();
    }

    public final boolean isRemoving() {
        return mHost.isRemoving();
    }

    /**
     * The platform peer. It is a platform DialogFragment so that a DialogFragment shows its dialog;
     * for a plain Fragment the dialog is switched off in onCreate.
     */
    public static final class Host extends android.app.DialogFragment {
        Fragment owner;

        Fragment owner() {
            if (owner == null) {
                // Re-created by the platform after a restart: rebuild the fragment from the arguments.
                Bundle state = getArguments();
                String className = state.getString(KEY_CLASS);
                try {
                    owner = (Fragment) Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to instantiate fragment " + className, e);
                }
                owner.mHost = this;
                owner.mArguments = state.getBundle(KEY_ARGS);
            }
            return owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(owner() instanceof DialogFragment)) {
                setShowsDialog(false);
            }
            owner().onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((DialogFragment) owner()).onCreateDialog(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            owner().onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner().onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner().onResume();
        }

        @Override
        public void onPause() {
            owner().onPause();
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            owner().onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            owner().onDestroy();
            super.onDestroy();
        }
    }
}
