/*
 * Gathers recent log files, packs them into ZIP archives in the app cache directory and uploads
 * each one to a URL obtained from NavApi. uploadFeedbackLogs and startFeedbackUpload guard the
 * shared static uploading flag and hand the work to a background thread running
 * processFeedbackLogs. That method builds an SDK ZIP and an app ZIP, or falls back to raw files
 * when neither ZIP can be made, then starts one upload per file. Every upload path writes into one
 * UploadResult and bumps one counter, so the caller's callback runs once, after the last upload
 * reports. uploadLogFileSilently is a separate path that uploads and then deletes a single file
 * without touching the flag.
 */
package app.util;

import com.aldanix.nav.bean.UploadUrlData;
import com.aldanix.nav.http.ApiResponse;

import app.api.ApiCallback;
import app.api.HttpUtil;
import app.api.NavApi;
import app.light.LightController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志上传工具类
 * 用于将SDK的日志文件打包成ZIP文件并上传到服务器
 */
public class LogUploader {

	/**
	 * Shared tally for one feedback upload: every upload path records exactly one success or one
	 * failure here before running its completion hook.
	 */
	public static class UploadResult {
		public int successCount = 0;
		public int failureCount = 0;
		public List<String> errorMessages = new ArrayList<>();

		/**
		 * Every call counts a failure, but only non-empty messages are stored, so failureCount can
		 * exceed errorMessages.size().
		 */
		public void addError(String msg) {
			failureCount++;
			if (msg != null && !msg.isEmpty()) {
				errorMessages.add(msg);
			}
		}

		public void recordSuccess() {
			successCount++;
		}

		/**
		 * Each message is followed by the separator, so ["a","b"] gives "a ; b ; ". An empty list
		 * gives an empty string.
		 */
		public String joinErrors() {
			StringBuilder sb = new StringBuilder();
			for (String s : errorMessages) {
				sb.append(s).append(" ; ");
			}
			return sb.toString();
		}
	}

	/**
	 * Receives the merged result once all uploads of a feedback run have reported, or right away
	 * when the run is refused or fails early.
	 */
	public interface UploadCallback {
		void onComplete(UploadResult result);
	}

	/**
	 * Shared across threads. It is set by startFeedbackUpload and cleared by setUploading(false)
	 * from completion and error paths, and it blocks a second feedback upload while one is
	 * running.
	 */
	public static volatile boolean uploading = false;

	/**
	 * 获取缓存目录路径
	 *
	 * @return 缓存目录路径
	 */
	public static File getCacheDirectory() {
		return AppContext.getContext().getCacheDir();
	}

	/**
	 * Returns local midnight two days before today, so the window covers the rest of that day plus
	 * yesterday and today. Called at 15:30 on day D, it returns D-2 00:00. Calendar.add rolls over
	 * month boundaries, so on the 1st it lands in the previous month.
	 */
	public static long getLogWindowStartMillis() {
		// 两天前的零点
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);      // 时
		calendar.set(Calendar.MINUTE, 0);           // 分
		calendar.set(Calendar.SECOND, 0);           // 秒
		calendar.set(Calendar.MILLISECOND, 0);      // 毫秒
		calendar.add(Calendar.DAY_OF_MONTH, -2); // 减去两天
		return calendar.getTimeInMillis();
	}

	/**
	 * Keeps only regular files in logDir whose lastModified is at or after the window start.
	 * Directories are skipped. It returns null rather than an empty list when the directory is
	 * missing, empty, or has no file in the window, so callers must null-check.
	 */
	public static List<File> getTodaySdkLogFiles(File logDir) {
		if (logDir == null || !logDir.exists()) {
			AppLog.logDebug("LogUploadUtil", "getTodaySdkLogFiles: logDir is null or not exists");
			return null;
		}

		File[] allFiles = logDir.listFiles();
		if (allFiles == null || allFiles.length == 0) {
			AppLog.logDebug("LogUploadUtil", "getTodaySdkLogFiles: no log files found");
			return null;
		}

		long startOfDayMillis = getLogWindowStartMillis();

		List<File> todayFiles = new ArrayList<>();
		for (File file : allFiles) {
			// A file that vanished after listFiles reports lastModified 0, which falls below the
			// window start and drops it.
			if (file.isFile()) {
				long lastModified = file.lastModified();
				if (lastModified >= startOfDayMillis) {
					todayFiles.add(file);
					AppLog.logDebug("LogUploadUtil", "getTodaySdkLogFiles: found today log file: " + file.getName() + ", size = " + file.length() + " bytes");
				}
			}
		}

		if (todayFiles.isEmpty()) {
			AppLog.logDebug("LogUploadUtil", "getTodaySdkLogFiles: no today log files found");
			return null;
		}

		AppLog.logDebug("LogUploadUtil", "getTodaySdkLogFiles: found " + todayFiles.size() + " today log files");
		return todayFiles;
	}

	/**
	 * Picks the file with the greatest lastModified by a linear scan. Null or empty input gives
	 * null, and a single element is returned without comparison.
	 */
	public static File getLatestSdkLogFile(List<File> todaySdkLogFiles) {
		if (todaySdkLogFiles == null || todaySdkLogFiles.isEmpty()) {
			return null;
		}
		if (todaySdkLogFiles.size() == 1) {
			return todaySdkLogFiles.get(0);
		}

		File latestFile = todaySdkLogFiles.get(0);
		long latestTime = latestFile.lastModified();

		for (int i = 1; i < todaySdkLogFiles.size(); i++) {
			File file = todaySdkLogFiles.get(i);
			long fileTime = file.lastModified();
			// The strict greater-than means that on equal timestamps the earlier list entry wins.
			if (fileTime > latestTime) {
				latestTime = fileTime;
				latestFile = file;
			}
		}

		AppLog.logDebug("LogUploadUtil", "getLatestSdkLogFile: selected latest file from " + todaySdkLogFiles.size() + " files: " + latestFile.getName() + ", lastModified = " + latestTime);
		return latestFile;
	}

	/**
	 * Writes each valid file as one ZIP entry and returns how many entries were fully written.
	 * Opening zipFile can throw FileNotFoundException before any entry is made. Per-file errors
	 * are logged and skipped, so a return of 0 means the archive holds no entries.
	 */
	public static int zipMultipleFiles(List<File> files, File zipFile) throws FileNotFoundException {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		int successCount = 0;
		try {
			// The output file is created or truncated here, before any input is checked, so a file
			// exists even when no entry gets added.
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);

			byte[] buffer = new byte[8192];

			for (File file : files) {
				// Null, missing and non-regular entries are skipped without counting as failures.
				if (file == null || !file.exists() || !file.isFile()) {
					AppLog.logWarn("LogUploadUtil", "createZipFileFromMultipleFiles: skip invalid file: " +
							(file != null ? file.getAbsolutePath() : "null"));
					continue;
				}

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					// Entries use the bare file name, so two inputs with the same name cause
					// putNextEntry to throw a ZipException. That second file is then logged and
					// skipped by the catch below.
					ZipEntry zipEntry = new ZipEntry(file.getName());
					zos.putNextEntry(zipEntry);

					int length;
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
					zos.closeEntry();
					successCount++;
					AppLog.logDebug("LogUploadUtil", "createZipFileFromMultipleFiles: added file to zip: " +
							file.getName() + ", size = " + file.length() + " bytes");
				} catch (Exception e) {
					AppLog.logError("LogUploadUtil", "createZipFileFromMultipleFiles: error adding file " +
							file.getName() + ": " + e.getMessage());
					// Ends a partly written entry so the stream can go on with the next file. A
					// failure here is ignored.
					try {
						zos.closeEntry();
					} catch (Exception ignored) {
					}
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
		} finally {
			// Closing the ZipOutputStream writes the central directory and also closes fos, so the
			// later fos.close() is a second close and has no further effect.
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception e) {
					AppLog.logError("LogUploadUtil", "createZipFileFromMultipleFiles: error closing ZipOutputStream: " + e.getMessage());
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					AppLog.logError("LogUploadUtil", "createZipFileFromMultipleFiles: error closing FileOutputStream: " + e.getMessage());
				}
			}
		}
		return successCount;
	}

	/**
	 * 创建ZIP文件
	 *
	 * @param logFile 要压缩的日志文件
	 * @param zipFile 输出的ZIP文件
	 * @throws IOException IO异常
	 */
	public static void zipSingleFile(File logFile, File zipFile) throws IOException {
		// Reads one regular file and stores it as the only entry, using a 1 KiB copy buffer. IO
		// errors propagate to the caller.
		// The streams close also when a step throws.
		try (FileOutputStream fos = new FileOutputStream(zipFile);
			 ZipOutputStream zos = new ZipOutputStream(fos);
			 FileInputStream fis = new FileInputStream(logFile)) {
			ZipEntry zipEntry = new ZipEntry(logFile.getName());
			zos.putNextEntry(zipEntry);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				zos.write(buffer, 0, length);
			}

			zos.closeEntry();
		}
	}

	/**
	 * 将SDK日志目录中近期的日志文件打包为ZIP文件
	 *
	 * @param sdkLogDir       SDK日志目录
	 */
	public static File getSdkLogZipFile(File sdkLogDir) {
		// Repeats the same recent-file filter as getTodaySdkLogFiles, then zips the result. It
		// returns the archive only when at least one entry was written and the file is non-empty;
		// otherwise it deletes any archive and returns null.
		if (sdkLogDir == null || !sdkLogDir.exists()) {
			AppLog.logDebug("LogUploadUtil", "getSdkLogZipFile: logDir is null or not exists");
			return null;
		}

		// 获取目录下所有文件
		File[] allFiles = sdkLogDir.listFiles();
		if (allFiles == null || allFiles.length == 0) {
			AppLog.logDebug("LogUploadUtil", "getSdkLogZipFile: no log files found");
			return null;
		}

		// 获取两天前零点的时间戳（毫秒）
		long startOfDayMillis = getLogWindowStartMillis();

		// 筛选出修改时间在该时间点之后的日志文件
		List<File> todayFiles = new ArrayList<>();
		for (File file : allFiles) {
			if (file.isFile()) {
				// 检查文件的最后修改时间是否大于等于该时间点
				long lastModified = file.lastModified();
				if (lastModified >= startOfDayMillis) {
					todayFiles.add(file);
					AppLog.logDebug("LogUploadUtil", "getSdkLogZipFile: found today log file: " + file.getName() +
							", size = " + file.length() + " bytes");
				}
			}
		}

		if (todayFiles.isEmpty()) {
			AppLog.logDebug("LogUploadUtil", "getSdkLogZipFile: no today log files found");
			return null;
		}

		AppLog.logDebug("LogUploadUtil", "getSdkLogZipFile: found " + todayFiles.size() + " today log files");

		// 创建ZIP文件
		File zipFile = null;
		try {
			// The millisecond timestamp in the name keeps repeated runs from overwriting an
			// archive that has not been uploaded yet.
			zipFile = new File(getCacheDirectory(), "sdk_log_" + System.currentTimeMillis() + ".zip");
			int successCount = zipMultipleFiles(todayFiles, zipFile);
			// 判断zip文件是否真的生成
			if (successCount == 0 || !zipFile.exists() || zipFile.length() == 0) {
				AppLog.logError("LogUploadUtil", "getSdkLogZipFile: zip file is empty or creation failed, successCount = " + successCount);
				// 清理生成的ZIP文件
				if (zipFile.exists()) {
					zipFile.delete();
				}
				return null;
			} else {
				AppLog.logDebug("LogUploadUtil", "getSdkLogZipFile: zip file created, size = " + zipFile.length() +
						" bytes, zip file path = " + zipFile.getAbsolutePath() + ", contains " + successCount + "/" +
						todayFiles.size() + " files");
				return zipFile;
			}
		} catch (Exception e) {
			AppLog.logError("LogUploadUtil", "getSdkLogZipFile: error = " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取App日志ZIP文件
	 *
	 * @return App日志ZIP文件
	 */
	public static File getAppLogZipFile() {
		// Zips only today's app log file, as returned by AppLog. Any exception, including IO
		// errors from zipSingleFile, is logged and turns into a null return.
		try {
			File logFile = AppLog.getTodayLogFileIfExists();
			if (logFile == null || !logFile.exists()) {
				AppLog.logDebug("LogUploadUtil", "getAppLogZipFile: app log file not exists");
				return null;
			}

			AppLog.logDebug("LogUploadUtil", "getAppLogZipFile: app log file = " + logFile.getAbsolutePath() +
					", size = " + logFile.length() + " bytes");

			File zipFile = new File(getCacheDirectory(), "app_log_" + System.currentTimeMillis() + ".zip");
			zipSingleFile(logFile, zipFile);

			AppLog.logDebug("LogUploadUtil", "getAppLogZipFile: zip file size = " + zipFile.length() + " bytes" +
					", zip file path = " + zipFile.getAbsolutePath());
			return zipFile;
		} catch (Exception e) {
			AppLog.logError("LogUploadUtil", "getAppLogZipFile: error = " + e.getMessage());
			return null;
		}
	}

	/**
	 * 上传反馈日志
	 */
	public static void uploadFeedbackLogs(int msgId) {
		// This early check shows a toast to the user. startFeedbackUpload checks again and would
		// otherwise report the refusal only through the callback.
		if (uploading) {
			AppLog.logWarn("LogUploadUtil", "uploadFeedbackLogs: 日志正在上传中，请稍候...");
			ToastUtil.showToast("日志正在上传中，请稍候...");
			return;
		}
		final long startTime = System.currentTimeMillis();
		startFeedbackUpload(msgId, new UploadCallback() {
			@Override
			public void onComplete(UploadResult result) {
				// 释放状态标志
				setUploading(false);
				// 记录上传耗时
				long elapsedTime = System.currentTimeMillis() - startTime;
				AppLog.logDebug("LogUploadUtil", "上传日志耗时: " + elapsedTime + "ms");
				AppLog.logDebug("LogUploadUtil", "上传日志结果: 成功数=" + result.successCount + ", 失败数=" + result.failureCount + ", 上传失败的错误信息: " + result.errorMessages);
				// Only failureCount decides the message. An empty result, such as the run where no
				// log files exist at all, shows the success text.
				String message = result.failureCount > 0 ? "反馈失败，请稍后再试~ " + result.joinErrors() : "反馈成功，感谢您抽空帮助我们改进~";
				ToastUtil.showToast(message);
			}
		});
	}

	/**
	 * The flag is tested and then set in two separate steps. When the flag is already set, the
	 * callback gets a result with one failure and no upload starts.
	 */
	public static void startFeedbackUpload(int msgId, UploadCallback callback) {
		if (uploading) {
			AppLog.logWarn("LogUploadUtil", "uploadFeedbackLogs: 日志正在上传中，请稍候...");
			if (callback != null) {
				UploadResult uploadResult = new UploadResult();
				uploadResult.addError("日志正在上传中，请稍候");
				callback.onComplete(uploadResult);
			}
			return;
		}

		uploading = true;
		// Wraps the callback so the flag is cleared before the caller's code runs. When callback
		// is null, a wrapper that only clears the flag is still used, so the flag is released on
		// every completion.
		final UploadCallback finalCallback = callback != null ? new UploadCallback() {
			@Override
			public void onComplete(UploadResult result) {
				setUploading(false);
				callback.onComplete(result);
			}
		} : new UploadCallback() {
			@Override
			public void onComplete(UploadResult result) {
				setUploading(false);
			}
		};

		// The file scanning, zipping and URL requests run off the calling thread.
		ThreadUtils.execute(() -> processFeedbackLogs(msgId, finalCallback));
	}

	/**
	 * Runs the whole upload in three stages: build ZIPs, fall back to raw files if both ZIPs are
	 * null, otherwise upload the ZIPs. Each path finishes by calling callback exactly once, either
	 * directly or when the last upload's completion hook fires.
	 */
	public static void processFeedbackLogs(int msgId, UploadCallback callback) {
		try {
			// ========== 1. 获取要上传的文件 ==========
			File sdkLogDir = null;
			try {
				// A failure to get the SDK log directory is not fatal. The run continues with the
				// app log alone.
				sdkLogDir = LightController.getLogDir();
			} catch (Exception e) {
				AppLog.logError("LogUploadUtil", "processFeedbackLogs: failed to get sdkLogDir, error = " + e.getMessage());
				e.printStackTrace();
			}

			File sdkZipFile = null;
			if (sdkLogDir != null && sdkLogDir.exists()) {
				sdkZipFile = getSdkLogZipFile(sdkLogDir);
			} else {
				AppLog.logError("LogUploadUtil", "processFeedbackLogs: sdkLogDir is null or not exists");
			}

			// The app log is zipped even when the SDK ZIP failed, so either archive alone is
			// enough for the normal path.
			File appZipFile = getAppLogZipFile();
			if (appZipFile == null) {
				AppLog.logError("LogUploadUtil", "processFeedbackLogs: appZipFile is null");
			}

			// ========== 2. 如果生成zip文件失败，则降级为传输原始文件 ==========
			if (sdkZipFile == null && appZipFile == null) {
				// Reached only when neither ZIP exists. Raw files are uploaded instead: just the
				// newest recent SDK file and today's app log.
				AppLog.logDebug("LogUploadUtil", "processFeedbackLogs: both zip files are null, try to upload original files");

				// 尝试获取原始日志文件
				List<File> sdkLogFiles = null;
				if (sdkLogDir != null) {
					try {
						sdkLogFiles = getTodaySdkLogFiles(sdkLogDir);
					} catch (Exception e) {
						AppLog.logError("LogUploadUtil", "processFeedbackLogs: failed to get sdk log files, error = " + e.getMessage());
						e.printStackTrace();
					}
				}

				// 选取最新的SDK日志文件
				File latestSdkFile = getLatestSdkLogFile(sdkLogFiles);

				File appLogFile = null;
				try {
					appLogFile = AppLog.getTodayLogFileIfExists();
				} catch (Exception e) {
					AppLog.logError("LogUploadUtil", "processFeedbackLogs: failed to get app log file, error = " + e.getMessage());
					e.printStackTrace();
				}

				// 检查原始文件是否存在
				boolean hasOriginalFiles = (latestSdkFile != null) || (appLogFile != null && appLogFile.exists());
				// With nothing to send, the callback gets an empty result with zero successes and
				// zero failures.
				if (!hasOriginalFiles) {
					AppLog.logError("LogUploadUtil", "processFeedbackLogs: both zip files and original log files are null");
					setUploading(false);
					if (callback != null) {
						callback.onComplete(new UploadResult());
					}
					return;
				}

				// 有原始文件，开始上传
				final UploadResult uploadResult = new UploadResult();
				// The counter is atomic because the two uploads may report on different threads.
				// totalTasks counts only the uploads started below, so the callback fires when the
				// last of them reports.
				final AtomicInteger completed = new AtomicInteger(0);
				final int totalTasks = (latestSdkFile != null ? 1 : 0)
						+ ((appLogFile != null && appLogFile.exists()) ? 1 : 0);

				// 上传SDK日志（最新的单个文件）
				if (latestSdkFile != null) {
					uploadSdkLogFile(latestSdkFile, msgId, uploadResult, () -> {
						// Using at-least rather than equality still fires when the count reaches
						// totalTasks, and the counter goes past it only if a hook runs more than
						// once.
						if (completed.incrementAndGet() >= totalTasks) {
							if (callback != null) callback.onComplete(uploadResult);
						}
					});
				}

				// 上传App日志（原始文件）
				if (appLogFile != null && appLogFile.exists()) {
					uploadAppLogFile(appLogFile, msgId, uploadResult, () -> {
						if (completed.incrementAndGet() >= totalTasks) {
							if (callback != null) callback.onComplete(uploadResult);
						}
					});
				}
				return;
			}

			// ========== 3. 正常流程：上传ZIP文件 ==========
			final UploadResult uploadResult = new UploadResult();
			final AtomicInteger completed = new AtomicInteger(0);
			// At least one ZIP exists here, so totalTasks is 1 or 2. With both, the first hook
			// brings the count to 1 and does nothing, and the second brings it to 2 and delivers
			// the result.
			final int totalTasks = (sdkZipFile != null ? 1 : 0) + (appZipFile != null ? 1 : 0);

			if (sdkZipFile != null) {
				uploadSdkZipFile(sdkZipFile, msgId, uploadResult, () -> {
					if (completed.incrementAndGet() >= totalTasks) {
						if (callback != null) callback.onComplete(uploadResult);
					}
				});
			}

			if (appZipFile != null) {
				uploadAppZipFile(appZipFile, msgId, uploadResult, () -> {
					if (completed.incrementAndGet() >= totalTasks) {
						if (callback != null) callback.onComplete(uploadResult);
					}
				});
			}
		} catch (Exception e) {
			// Any exception in the stages above clears the flag and reports a single failure
			// carrying the exception message.
			AppLog.logError("LogUploadUtil", "processFeedbackLogs: exception = " + e.getMessage());
			setUploading(false);
			if (callback != null) {
				UploadResult errorResult = new UploadResult();
				errorResult.addError("处理日志上传异常: " + e.getMessage());
				callback.onComplete(errorResult);
			}
		}
	}

	/**
	 * 上传SDK日志
	 *
	 * @param sdkZipFile      SDK日志ZIP文件
	 * @param msgId           消息ID
	 */
	public static void uploadSdkZipFile(File sdkZipFile, int msgId, UploadResult result, Runnable onComplete) {
		// A missing file does not stop the URL request; the size is sent as 0, and the missing
		// file is recorded as a failure once the URL arrives.
		boolean hasFile = sdkZipFile != null && sdkZipFile.exists();
		// The length is narrowed to int for the API, so a file over Integer.MAX_VALUE bytes would
		// report a wrapped size.
		int fileSize = hasFile ? (int) sdkZipFile.length() : 0;
		AppLog.logDebug("LogUploadUtil", "uploadSdkLog: sdk zip file created, size = " + fileSize + " B");

		// The first argument is the current time in whole seconds. The true flag marks the ZIP
		// variant, where the raw-file uploads pass false. SDK files go through getObjectPutUrl,
		// app files through getAppPutUrl.
		NavApi.getInstance().getObjectPutUrl(
				System.currentTimeMillis() / 1000, msgId, fileSize, true,
				new ApiCallback<UploadUrlData>() {
					@Override
					public void onSuccess(ApiResponse<UploadUrlData> response) {
						AppLog.logDebug("LogUploadUtil", "uploadSdkLog: onSuccess, url = " + response.getData().getUrl());
						if (hasFile) {
							uploadZipFileToUrl(response.getData().getUrl(), sdkZipFile, "SDK", result, onComplete);
						} else {
							if (result != null) {
								result.addError("SDK日志文件不存在");
							}
							if (onComplete != null) {
								onComplete.run();
							}
						}
					}

					@Override
					public void onFailure(String error) {
						AppLog.logError("LogUploadUtil", "uploadSdkLog: onFailure, error = " + error);
						if (result != null) {
							result.addError("SDK日志上传失败: " + error);
						}
						// The temporary ZIP is removed when no URL was obtained. On success,
						// uploadZipFileToUrl deletes it instead.
						if (hasFile) {
							sdkZipFile.delete();
						}
						if (onComplete != null) {
							onComplete.run();
						}
					}
				}
		);
	}

	/**
	 * Uploads one raw SDK log file. Unlike the ZIP paths, the source file is never deleted,
	 * whatever the outcome.
	 */
	public static void uploadSdkLogFile(File sdkLogFile, int msgId, UploadResult result, Runnable onComplete) {
		if (sdkLogFile == null || !sdkLogFile.exists()) {
			AppLog.logError("LogUploadUtil", "uploadSdkLogFile: log file not exist");
			if (result != null) {
				result.addError("SDK日志文件不存在");
			}
			if (onComplete != null) {
				onComplete.run();
			}
			return;
		}

		final int fileSize = (int) sdkLogFile.length();
		AppLog.logDebug("LogUploadUtil", "uploadSdkLogFile: sdk log file, size = " + fileSize + " bytes, file = " + sdkLogFile.getName());

		NavApi.getInstance().getObjectPutUrl(
				System.currentTimeMillis() / 1000, msgId, fileSize, false,
				new ApiCallback<UploadUrlData>() {
					@Override
					public void onSuccess(ApiResponse<UploadUrlData> response) {
						AppLog.logDebug("LogUploadUtil", "uploadSdkLogFile: onSuccess, url = " + response.getData().getUrl());
						// The file name is appended to the type label, so failure messages say
						// which SDK file failed.
						uploadTxtFileToUrl(response.getData().getUrl(), sdkLogFile, "SDK-" + sdkLogFile.getName(), result, onComplete);
					}

					@Override
					public void onFailure(String error) {
						AppLog.logError("LogUploadUtil", "uploadSdkLogFile: onFailure, error = " + error);
						if (result != null) {
							result.addError("SDK日志上传失败: " + error);
						}
						if (onComplete != null) {
							onComplete.run();
						}
					}
				}
		);
	}

	/**
	 * Same flow as uploadSdkZipFile but through getAppPutUrl, and a missing file is reported at
	 * once without a URL request.
	 */
	public static void uploadAppZipFile(File appZipFile, int msgId, UploadResult result, Runnable onComplete) {
		if (appZipFile == null || !appZipFile.exists()) {
			AppLog.logError("LogUploadUtil", "uploadAppLog: app zip file not exist");
			if (result != null) {
				result.addError("App日志文件不存在");
			}
			if (onComplete != null) onComplete.run();
			return;
		}

		int fileSize = (int) appZipFile.length();
		AppLog.logDebug("LogUploadUtil", "uploadAppLog: app zip file created, size = " + fileSize + " bytes");

		// On URL failure the archive is deleted below. On success it is deleted by
		// uploadZipFileToUrl after the transfer.
		NavApi.getInstance().getAppPutUrl(
				System.currentTimeMillis() / 1000, msgId, fileSize, true,
				new ApiCallback<UploadUrlData>() {
					@Override
					public void onSuccess(ApiResponse<UploadUrlData> response) {
						AppLog.logDebug("LogUploadUtil", "uploadAppLog: onSuccess, url = " + response.getData().getUrl());
						uploadZipFileToUrl(response.getData().getUrl(), appZipFile, "App", result, onComplete);
					}

					@Override
					public void onFailure(String error) {
						AppLog.logError("LogUploadUtil", "uploadAppLog: onFailure, error = " + error);
						if (result != null) {
							result.addError("App日志上传失败: " + error);
						}
						if (appZipFile.exists()) {
							appZipFile.delete();
						}
						if (onComplete != null) onComplete.run();
					}
				}
		);
	}

	/**
	 * Raw counterpart of uploadAppZipFile: the URL request says false for the ZIP flag and the log
	 * file is kept after upload.
	 */
	public static void uploadAppLogFile(File appLogFile, int msgId, UploadResult result, Runnable onComplete) {
		if (appLogFile == null || !appLogFile.exists()) {
			AppLog.logError("LogUploadUtil", "uploadAppLogFile: app log file not exist");
			if (result != null) {
				result.addError("App日志文件不存在");
			}
			if (onComplete != null) onComplete.run();
			return;
		}

		int fileSize = (int) appLogFile.length();
		AppLog.logDebug("LogUploadUtil", "uploadAppLogFile: app log file, size = " + fileSize + " bytes");

		NavApi.getInstance().getAppPutUrl(
				System.currentTimeMillis() / 1000, msgId, fileSize, false,
				new ApiCallback<UploadUrlData>() {
					@Override
					public void onSuccess(ApiResponse<UploadUrlData> response) {
						AppLog.logDebug("LogUploadUtil", "uploadAppLogFile: onSuccess, url = " + response.getData().getUrl());
						uploadTxtFileToUrl(response.getData().getUrl(), appLogFile, "App", result, onComplete);
					}

					@Override
					public void onFailure(String error) {
						AppLog.logError("LogUploadUtil", "uploadAppLogFile: onFailure, error = " + error);
						if (result != null) {
							result.addError("App日志上传失败: " + error);
						}
						if (onComplete != null) onComplete.run();
					}
				}
		);
	}

	/**
	 * 上传日志文件到指定URL
	 *
	 * @param url     上传地址
	 * @param zipFile 要上传的ZIP文件
	 * @param type    日志类型（SDK/App）
	 */
	public static void uploadZipFileToUrl(String url, File zipFile, String type, UploadResult result, Runnable onComplete) {
		// Deletes the temporary archive after either outcome, then runs onComplete. The result
		// records exactly one success or one failure first, so the count-then-complete order in
		// processFeedbackLogs sees a final tally.
		HttpUtil.getInstance().uploadZip(url, zipFile, new HttpUtil.StringCallback() {
			@Override
			public void onFailure(String error) {
				AppLog.logError("LogUploadUtil", "uploadZipFile(" + type + "): onFailure, error = " + error);
				if (result != null) {
					result.addError(type + "日志上传失败: " + error);
				}
				if (zipFile.exists()) {
					zipFile.delete();
					AppLog.logError("LogUploadUtil", "uploadZipFile(" + type + "): temp zip file deleted after failure");
				}
				if (onComplete != null) onComplete.run();
			}

			@Override
			public void onSuccess(String response) {
				AppLog.logDebug("LogUploadUtil", "uploadZipFile(" + type + "): onSuccess, response = " + response);
				if (result != null) {
					result.recordSuccess();
				}
				if (zipFile.exists()) {
					zipFile.delete();
					AppLog.logDebug("LogUploadUtil", "uploadZipFile(" + type + "): zip file deleted after successful upload");
				}
				if (onComplete != null) onComplete.run();
			}
		});
	}

	/**
	 * Same reporting as uploadZipFileToUrl, but the uploaded file is left in place. Deletion, if
	 * any, belongs to the caller's onComplete.
	 */
	public static void uploadTxtFileToUrl(String url, File txtFile, String type, UploadResult result, Runnable onComplete) {
		HttpUtil.getInstance().uploadTxt(url, txtFile, new HttpUtil.StringCallback() {
			@Override
			public void onFailure(String error) {
				AppLog.logError("LogUploadUtil", "uploadTxtFile(" + type + "): onFailure, error = " + error);
				if (result != null) {
					result.addError(type + "日志上传失败: " + error);
				}
				if (onComplete != null) onComplete.run();
			}

			@Override
			public void onSuccess(String response) {
				AppLog.logDebug("LogUploadUtil", "uploadTxtFile(" + type + "): onSuccess, response = " + response);
				if (result != null) {
					result.recordSuccess();
				}
				if (onComplete != null) onComplete.run();
			}
		});
	}

	/**
	 * 设置上传状态
	 *
	 * @param state 是否正在上传
	 */
	public static boolean setUploading(boolean state) {
		// Returns the value just stored, which is state itself.
		return uploading = state;
	}

	/**
	 * 静默上传单个日志文件
	 *
	 * @param logFile  日志文件
	 */
	public static void uploadLogFileSilently(File logFile) {
		// Fire-and-forget upload of a single file: no UploadResult, no callback, and the uploading
		// flag is neither checked nor set, so it can overlap a feedback upload.
		if (logFile == null || !logFile.exists()) {
			AppLog.logDebug("LogUploadUtil", "uploadLogFileSilently: log file not exist");
			return;
		}
		
		// 在后台线程执行上传
		ThreadUtils.execute(() -> {
			// Any exception thrown while setting up the request is only logged. Nothing reports it
			// to a caller.
			try {
				int fileSize = (int) logFile.length();
				AppLog.logDebug("LogUploadUtil", "uploadLogFileSilently: uploading log file, size = " + fileSize + " bytes, file = " + logFile.getName());
				
				// 调用API获取上传URL
				NavApi.getInstance().getAppPutUrl(
						System.currentTimeMillis() / 1000,  // 时间戳
						1,  // msgId
						fileSize,
						false,  // isZipFile，直接上传原始文件
						new ApiCallback<UploadUrlData>() {
							// Requests a raw-file URL with msgId fixed at 1, as the inline
							// comments note.
							@Override
							public void onSuccess(ApiResponse<UploadUrlData> response) {
								AppLog.logDebug("LogUploadUtil", "uploadLogFileSilently: onSuccess, url = " + response.getData().getUrl());
								
								// 上传日志文件
								try {
									// A null result means success and failure are not counted
									// anywhere. The Runnable runs after either outcome of the
									// transfer.
									uploadTxtFileToUrl(
											response.getData().getUrl(),
											logFile,
											"App-Auto",
											null,
											new Runnable() {
												@Override
												public void run() {
													// 上传结束后删除本地日志文件
													try {
														// The local file is deleted whether the transfer
														// succeeded or failed, because uploadTxtFileToUrl
														// runs this hook on both paths.
														logFile.delete();
													} catch (Exception e) {
														AppLog.logError("LogUploadUtil", "uploadLogFileSilently: failed to delete log file, error = " + e.getMessage());
													}
												}
											}
									);
								} catch (Exception e) {
									AppLog.logError("LogUploadUtil", "uploadLogFileSilently: failed to upload log file, error = " + e.getMessage());
								}
							}

							@Override
							public void onFailure(String error) {
								// If no URL is obtained, the file is kept and nothing else
								// happens.
								AppLog.logWarn("LogUploadUtil", "uploadLogFileSilently: onFailure, error = " + error);
							}
						}
				);
			} catch (Exception e) {
				AppLog.logError("LogUploadUtil", "uploadLogFileSilently: exception = " + e.getMessage());
			}
		});
	}

}
