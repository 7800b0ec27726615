// Stand-in for AndroidX ActivityResultCallback (androidx.activity.result): receives a request's result.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
