/*
 * Supplies three shared execution targets: a single background looper thread for ordered work, a
 * cached thread pool for independent tasks, and a main-thread handler. The first two are created
 * lazily with double-checked locking on the class.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtils {

    public static volatile Handler sSerialHandler;
    public static volatile Executor sExecutor;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Handler getSerialHandler() {
        // The fields are volatile, so a handler seen without the lock is fully built.
        if (sSerialHandler != null) {//单例的双重判断（2次）
            return sSerialHandler;
        }

        synchronized (ThreadUtils.class) {
            if (sSerialHandler == null) {
                // The thread is started and never quit here, so tasks posted to it run one at a
                // time in posting order.
                HandlerThread handlerThread = new HandlerThread("serial-looper");
                handlerThread.start();
                sSerialHandler = new Handler(handlerThread.getLooper());
            }
            return sSerialHandler;
        }
    }

    public static final Executor getExecutor() {
        if (sExecutor != null) {
            return sExecutor;
        }
        synchronized (ThreadUtils.class) {
            if (sExecutor == null) {
                sExecutor = Executors.newCachedThreadPool();
            }
            return sExecutor;
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void postToMain(Runnable runnable) {
        // On the main thread the runnable runs before postToMain returns; from any other thread it
        // is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    public static void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }
}
