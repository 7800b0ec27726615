// Stand-in for AndroidX ContextCompat (androidx.core.content): permission and colour lookups on the platform.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /**
     * Unlike AndroidX, there is no null check here, and below API 33 POST_NOTIFICATIONS is not
     * answered from whether notifications are enabled.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
