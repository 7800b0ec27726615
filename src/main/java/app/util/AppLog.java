/*
 * Buffers log lines in memory and appends them to a per-day text file under the external cache
 * directory, optionally echoing them to Logcat. Every logging method passes "tag msg" to
 * appendToBuffer, which timestamps the line under lock and adds it to pendingLogs. The buffer is
 * flushed at 300 lines, on a day change or through flushPending. flush copies the buffer under the
 * same lock and posts the write to the single serial handler thread, so file writes run one at a
 * time in posting order. clearOldLogFiles runs on that same thread and uploads or deletes each
 * earlier day's file.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppLog {

    /**
     * timeFormat prefixes each buffered line and the file header, while fileDateFormat both names
     * the daily file and supplies the day stamp used to detect a day change.
     */
    public static DateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
    public static final DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");

    // 内存缓冲多人同时写日志的 buffer
    public static final List<String> pendingLogs = new ArrayList<>();
    /**
     * Guards pendingLogs and currentDay; appendToBuffer, flush and flushPending all synchronize on
     * it.
     */
    public static final Object lock = new Object();
    /**
     * Holds the yyyyMMdd stamp of the last buffered line; it stays empty until the first line, so
     * the first append never triggers a day-change flush.
     */
    public static String currentDay = ""; //固定长度
    
    // 最大缓冲日志行数，达到后可触发一次落盘（避免单文件单行停留太久）
    private static final int FLUSH_LINE_SIZE = 300;
    public static boolean verbose = true;
    public static boolean diagnosticsEnabled = false;
    /**
     * 是否写入文件日志（基础debug日志）
     */
    public static boolean fileLogEnabled = true;
    /**
     * 是否输出 Logcat 日志
     */
    public static boolean debugEnabled = false;

    /**
     * Each log level has the same shape: Logcat only when debugEnabled, with a "--Msg--" prefix,
     * and the file buffer when fileLogEnabled, as "tag msg" with no prefix or level, so levels
     * cannot be told apart in the file.
     */
    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, "--Msg--" + msg);
        }
        if (fileLogEnabled) {
            appendToBuffer(tag + " " + msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, "--Msg--" + msg);
        }
        if (fileLogEnabled) {
            appendToBuffer(tag + " " + msg);
        }
    }

    /**
     * 打印调试日志
     */
    public static void logDebug(String msg) {
        logDebug("BBLog", msg);
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, "--Msg--" + msg);
        }
        if (fileLogEnabled) {
            appendToBuffer(tag + " " + msg);
        }
    }

    public static void logError(String msg) {
        logError("BBLog", msg);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, "--Msg--" + msg);
        }

        if (fileLogEnabled) {
            appendToBuffer(tag + " " + msg);
        }
    }

    // 将多次写入操作合并成一次 IO
    public static void flushPending() {
        // flush takes this lock again inside, which works because Java monitors are reentrant.
        synchronized (lock) {
            if (!pendingLogs.isEmpty()) {
                flush(true);
            }
        }
    }

    public static DateFormat getFileDateFormat() {
        return fileDateFormat;
    }

    public static void clearOldLogFiles() {
        // Running on the serial thread orders this scan after any writes already queued by flush.
        ThreadUtils.getSerialHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    File childDir = getLogDir();
                    File[] files = childDir.listFiles();
                    if (files == null || files.length == 0) return;

                    // Today's file is skipped because appends to it are still expected.
                    String todayStr = getFileDateFormat().format(new Date());
                    long firstLaunchTime = SpHelper.getLong("app", "first_launch_time", 0L);

                    for (File file : files) {
                        if (!file.isFile() || !file.getName().endsWith(".txt")) {
                            continue;
                        }
                        try {
                            String name = file.getName();
                            // Relies on names of the form yyyyMMdd.txt written by getTodayLogFile;
                            // a name that fails to parse throws into the inner catch, and that
                            // file is left in place.
                            String fileDateStr = name.substring(0, name.length() - 4); // remove .txt
                            if (fileDateStr.equals(todayStr)) continue;

                            long fileTimestamp = getFileDateFormat().parse(fileDateStr).getTime();

                            // 对每一个始于 first_launch_time 当天和其后两天的日志文件，都尝试上传
                            // 按照 first_launch_time 的日期归一化，然后检查当前文件是否在其后三天范围内
                            // 需要把 first_launch_time 转成一天内的起始点做比较
                            // 将 firstLaunchTime 转为短日期（yyyyMMdd）
                            Date firstLaunchDate = new Date(firstLaunchTime);
                            String firstLaunchDayStr = getFileDateFormat().format(firstLaunchDate);
                            // Formatting and reparsing drops the time of day: a first launch at
                            // 15:00 on day D yields midnight of D.
                            long firstLaunchDayStart = getFileDateFormat().parse(firstLaunchDayStr).getTime();

                            // The window is [D, D+72h), so the files for D, D+1 and D+2 are
                            // uploaded, and every file before or after is deleted; with no stored
                            // first launch time (0) this test fails and every non-today file is
                            // deleted.
                            if (firstLaunchTime > 0 && fileTimestamp >= firstLaunchDayStart && fileTimestamp < firstLaunchDayStart + 72 * 60 * 60 * 1000) {
                                if (isDebugEnabled()) {
                                    Log.d("BBLog", "Uploading log file within 7 days: " + name);
                                }
                                LogUploader.uploadLogFileSilently(file);
                            } else {
                                // delete file
                                boolean del = file.delete();
                                if (isDebugEnabled() && del) {
                                    Log.d("BBLog", "Deleted log file: " + name);
                                }
                            }

                        } catch (Exception e) {
                            if (isDebugEnabled()) {
                                Log.w("BBLog", "Failed to parse date from file: " + file.getName(), e);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("BBLog", "Error while clearing other day log files", e);
                }
            }
        });
    }

    /**
     * Unlike the two-argument form, this writes only to Logcat, whatever debugEnabled says, and
     * never reaches the file buffer.
     */
    public static void logError(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    /**
     * With isAllFlush false the lines are copied but stay buffered, so the next flush writes them
     * again.
     */
    public static void flush(boolean isAllFlush) {
        final List<String> pending;

        // 将积压日志复制为快照 pending，按需清空
        synchronized (lock) {
            // The snapshot gives the serial thread a list no other thread touches, and lets the
            // file write happen outside the lock.
            if (pendingLogs.isEmpty()) return;
            pending = new ArrayList<>(pendingLogs);
            if (isAllFlush) {
                pendingLogs.clear();
            }
        }

        ThreadUtils.getSerialHandler().post(new Runnable() {
            @Override
            public void run() {
                writeLogs(pending);
            }
        });
    }

    public static boolean isDiagnosticsEnabled() {
        return diagnosticsEnabled;
    }

    public static File getLogDir() {
        // Created on demand, so callers can list or write without checking for the directory
        // first.
        File file = new File(AppContext.getContext().getExternalCacheDir(), "app_log");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static void writeLogs(List<String> list) {
        writeLogsToFile(list);
    }

    public static File getTodayLogFile() {
        // The name is today's date plus ".txt", the same form clearOldLogFiles parses back.
        String fileName = fileDateFormat.format(new Date()) + ".txt";
        return new File(getLogDir(), fileName);
    }

    public static File getTodayLogFileIfExists() {
        // flushPending only queues the write, so the returned file may not yet hold the lines just
        // queued; null is returned when no file exists for today.
        flushPending();
        File file = getTodayLogFile();
        if (file == null || !file.exists()) return null;
        return file;
    }

    public static void setDiagnosticsEnabled(boolean enabled) {
        diagnosticsEnabled = enabled;
    }

    public static void appendToBuffer(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        int len = msg.length();
        // Beyond 10,240 characters, only the first 500 are kept and a marker is appended; a
        // 12,000-character message becomes 500 characters plus a note carrying 12000.
        if (len > 1024 * 10) {//最多10k
            Log.w("TAG", "--Msg--saveLog msg.length: " + len);
            msg = msg.substring(0, 500) + "\n\n ******************** too large cut, msg.length: " + len + " \n\n";
        }

        synchronized (lock) {
            // Both stamps are taken inside the lock, so lines enter the buffer in timestamp order.
            String now = timeFormat.format(new Date());
            String finalLine = now + "  " + msg;
            String dayStamp = fileDateFormat.format(new Date());
            // On a new day the previous day's lines are flushed before this line is added, so the
            // new line starts a fresh batch.
            if (!dayStamp.equals(currentDay) && !currentDay.isEmpty()) {
                // 日期切换，先把旧日期积压日志落盘
                flush(true); // 全部写入
            }
            currentDay = dayStamp;

            pendingLogs.add(finalLine);
            // At 300 lines the whole buffer is handed off; below that, lines wait for flushPending
            // or a day change.
            if (pendingLogs.size() >= FLUSH_LINE_SIZE) {
                flush(true); // 全部写入
            }
        }


    }

    /**
     * 将日志写入当天的日志文件
     */
    public static void writeLogsToFile(List<String> lines) {
        //判断隐私合规
        if (!SpHelper.getBoolean("privacy", "privacy_agreed", false)) {
            // Without the stored privacy consent nothing is written, and these lines are dropped,
            // since flush has already removed them from the buffer.
            return;
        }
        if (lines == null || lines.isEmpty()) {
            return;
        }
        PrintWriter printWriter = null;
        FileOutputStream fileOutputStream = null;
        boolean writeHeader = false;
        try {
            File todayLogFile = getTodayLogFile();
            // Existence is checked before the stream opens, because opening in append mode creates
            // the file.
            if (!todayLogFile.exists()) {
                writeHeader = true;
            }
            fileOutputStream = new FileOutputStream(todayLogFile, true);
            printWriter = new PrintWriter(fileOutputStream, true);

            // 文件头部 header
            if (writeHeader) {
                StringBuffer header = new StringBuffer();
                header.append("createTime=").append(timeFormat.format(new Date())).append("\r\n")
                        .append("version=").append(DeviceInfo.getAppVersionName()).append("\r\n")
                        .append("os=").append(DeviceInfo.getSdkVersion()).append("\r\n")
                        .append("model=").append(DeviceInfo.getDeviceModel()).append("\r\n");
                // The header already ends in \r\n and println adds another line separator, leaving
                // a blank line before the first log line.
                printWriter.println(header.toString());
            }

            for (String line : lines) {
                printWriter.println(line);
            }
            printWriter.flush();
        } catch (Exception e) {
            Log.e("TAG", "--Msg--writeLogsToFile run() called e: " + e.getMessage(), e);
        } finally {
            if (printWriter != null) {
                try {
                    printWriter.close();
                } catch (Exception e) {
                    Log.e("TAG", "--Msg--Error closing PrintWriter: " + e.getMessage());
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    Log.e("TAG", "--Msg--Error closing FileOutputStream: " + e.getMessage());
                }
            }
        }
    }

}
