/*
 * Replaces the process-wide default uncaught-exception handler with this one, after keeping the
 * handler that was in place so it can still be called. Each uncaught exception is logged with its
 * full stack trace, then sorted: a DeadSystemException ends the process at once, a
 * TimeoutException on the finalizer watchdog thread is dropped, and anything else goes to the kept
 * handler.
 */
package app.util;

import android.os.Build;
import android.os.DeadSystemException;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeoutException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    //单例模式
    public static CrashHandler instance;
    //原默认的UncaughtException处理类
    public Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * 获取CrashHandler实例
     *
     * @return CrashHandler
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }


    /**
     * Records whatever handler is the default at the moment of the call, so it must run before
     * crashes are to be caught.
     */
    public void install() {
        //设置该CrashHandler为程序的默认处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    /**
     * Renders printStackTrace output into a string, including nested causes, so the whole trace
     * fits in one log call.
     */
    public final String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            AppLog.logError("CrashHandler", "uncaughtException() called with: t = [" + t + "], e = [" + e + "]");
            String error = stackTraceToString(e);
            AppLog.logError("CrashHandler", "uncaughtException() called with: error = " + error);

            // The SDK check keeps the instanceof test to API 24 and later, where
            // DeadSystemException exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof DeadSystemException) {
                //DeadSystemException 时直接结束当前进程
                Process.killProcess(Process.myPid());
                return;
            } else if (t.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
                //忽略 FinalizerWatchdogDaemon 的 TimeoutException
                return;
            } else {
                // If no earlier handler was recorded, the exception ends here after logging.
                if (mDefaultHandler != null) {
                    //交由原默认处理器处理
                    mDefaultHandler.uncaughtException(t, e);
                }
            }
        } catch (Exception ex) {
            // Failures while handling are logged and swallowed, so the kept handler is not reached
            // in that case.
            AppLog.logError("uncaughtException() called with: exception = " + ex);
        }
    }
}
