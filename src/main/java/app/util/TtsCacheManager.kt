/*
 * Turns a text and a voice number into a local MP3 path. It checks an in-memory path map first,
 * then a file in the cache folder, and only then asks NavApi for an audio URL and downloads it
 * with OkHttp. getTtsAudioSuspend holds that lookup order, and getTtsAudioAsync runs it on the
 * class's IO scope and reports the result to a callback on the main thread. downloadFile streams
 * the body to a temporary file before moving it to the final name. Every caller gets the one
 * instance from getInstance, so the path map, cache folder and HTTP client are shared.
 */
package app.util

import android.content.Context
import android.os.Environment
import android.util.Log
import android.util.LruCache
import app.api.ApiCallback
import app.api.NavApi
import com.aldanix.nav.bean.VoiceData
import com.aldanix.nav.http.ApiResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * TTS 音频缓存管理器
 * 实现"获取下载地址 -> 下载MP3 -> 本地路径播放"
 */
class TtsCacheManager private constructor(private val context: Context) {
    
    /**
     * Maps cache keys to absolute file paths; a hit is only used after its file is checked on
     * disk.
     */
    private val pathCache = FilePathCache()
    private val cacheDir: File
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed lookup from cancelling other launches in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    companion object {
        @Volatile
        private var instance: TtsCacheManager? = null
        
        // The volatile read skips the lock once an instance exists, and the second check inside
        // synchronized stops two threads from each creating one. The singleton keeps the
        // application context rather than the caller's context.
        fun getInstance(context: Context): TtsCacheManager {
            return instance ?: synchronized(this) {
                instance ?: TtsCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    init {
        // Created at construction so that downloadFile can place its temporary files in this
        // folder.
        cacheDir = resolveCacheRoot(context, "tts_audio_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }
    
    /**
     * 内部使用的内存缓存实现
     */
    class FilePathCache : LruCache<String, String>(100) {
        /**
         * Every entry counts as 1, so the 100 given to LruCache means at most 100 paths, with the
         * least recently used dropped first.
         */
        override fun sizeOf(key: String, value: String): Int = 1
    }
    
    interface TtsAudioCallback {
        fun onSuccess(audioFilePath: String)
        fun onError(e: Exception)
    }
    
    /**
     * A thrown error and a null path both reach onError, and both callbacks run on the main
     * thread; a null path only comes from blank text.
     */
    fun getTtsAudioAsync(text: String, voice: Int, callback: TtsAudioCallback) {
        scope.launch {
            try {
                val path = getTtsAudioSuspend(text, voice)
                withContext(Dispatchers.Main) {
                    if (path != null) {
                        callback.onSuccess(path)
                    } else {
                        callback.onError(
                            IOException("获取音频失败：返回路径为空")
                        )
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e)
                }
            }
        }
    }
    
    /**
     * 挂起函数：获取音频文件路径
     */
    suspend fun getTtsAudioSuspend(text: String, voice: Int): String? = withContext(Dispatchers.IO) {
        // Empty or whitespace-only text yields null, which getTtsAudioAsync reports as an error.
        if (text.isBlank()) return@withContext null
        
        val textMd5 = md5(text)
        // The same text with voice 1 and voice 2 gives keys "<digest>_1" and "<digest>_2", so they
        // are cached as two separate files.
        val cacheKey = "${textMd5}_$voice"
        
        // 1. 内存缓存
        pathCache.get(cacheKey)?.let {
            if (File(it).exists()) {
                Log.d("TtsCacheManager", "从内存缓存获取: $text")
                return@withContext it
            } else {
                // The file was removed outside this class, so the stale path is dropped and the
                // disk check below decides.
                pathCache.remove(cacheKey)
            }
        }
        
        // 2. 磁盘缓存
        val fileName = "$cacheKey.mp3"
        val cacheFile = File(cacheDir, fileName)
        
        // A file with the final name is used as it is; downloadFile only creates that name after
        // its size check passes.
        if (cacheFile.exists()) {
            Log.d("TtsCacheManager", "从磁盘缓存获取: $text -> ${cacheFile.absolutePath}")
            pathCache.put(cacheKey, cacheFile.absolutePath)
            return@withContext cacheFile.absolutePath
        }
        
        // 3. 获取下载地址 + 4. 下载文件
        val audioUrl = fetchAudioUrl(text, voice)
        if (audioUrl.isNullOrBlank()) {
            throw IOException("下载地址为空")
        }
        Log.d("TtsCacheManager", "开始下载音频: $text -> $audioUrl")
        val downloaded = downloadFile(audioUrl, cacheFile)
        // downloadFile returns false instead of throwing for HTTP errors, short bodies and IO
        // exceptions, and each of these ends here as one IOException.
        if (downloaded && cacheFile.exists() && cacheFile.length() > 0) {
            Log.d("TtsCacheManager", "下载成功: ${cacheFile.absolutePath}")
            pathCache.put(cacheKey, cacheFile.absolutePath)
            cacheFile.absolutePath
        } else {
            throw IOException("下载音频文件失败")
        }
    }
    
    /**
     * 从服务端获取音频下载地址（挂起）
     */
    private suspend fun fetchAudioUrl(text: String, voice: Int): String? {
        // Suspends until NavApi calls back; a non-blank audio_url resumes with the URL, and
        // anything else resumes with an IOException.
        return suspendCoroutine { cont ->
            NavApi.getInstance().synthesizeVoice(text, voice, object : ApiCallback<VoiceData> {
                override fun onSuccess(response: ApiResponse<VoiceData>?) {
                    try {
                        val url = response?.data?.audio_url
                        if (!url.isNullOrBlank()) {
                            cont.resume(url)
                        } else {
                            cont.resumeWithException(IOException("服务端返回的下载地址为空"))
                        }
                    } catch (e: Exception) {
                        cont.resumeWithException(e)
                    }
                }
                
                override fun onFailure(error: String) {
                    cont.resumeWithException(IOException("获取下载地址失败: $error"))
                }
            })
        }
    }
    
    /**
     * 下载远端 MP3 到本地文件（挂起）
     */
    private suspend fun downloadFile(url: String, targetFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                // use closes the response on every path, including the early false returns.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e(
                            "TtsCacheManager",
                            "下载失败，HTTP码: ${response.code}"
                        )
                        return@withContext false
                    }
                    val body = response.body ?: return@withContext false
                    // contentLength is -1 when the server sends no length, which turns off the
                    // size check below.
                    val totalLength = body.contentLength()
                    
                    // The download is written to a ".tmp" sibling of its own first, so two
                    // downloads of one text never share it. The disk-cache check trusts any
                    // existing ".mp3", so the final name must only appear once the file is complete.
                    val tempFile = File.createTempFile(targetFile.name, ".tmp", targetFile.parentFile)
                    body.byteStream().use { input ->
                        FileOutputStream(tempFile).use { output ->
                            val buffer = ByteArray(8 * 1024)
                            var len: Int
                            while (input.read(buffer).also { len = it } != -1) {
                                output.write(buffer, 0, len)
                            }
                            output.flush()
                        }
                    }
                    // A declared length of 40000 with 39000 bytes received deletes the temporary
                    // file and returns false, so no partial .mp3 is left for the disk check.
                    if (totalLength > 0 && tempFile.length() != totalLength) {
                        Log.e(
                            "TtsCacheManager",
                            "下载不完整，期望: $totalLength, 实际: ${tempFile.length()}"
                        )
                        tempFile.delete()
                        return@withContext false
                    }
                    // The old copy is removed so the rename can take the name; if the rename
                    // fails, the bytes are copied over and the temporary file is deleted.
                    if (targetFile.exists()) targetFile.delete()
                    if (!tempFile.renameTo(targetFile)) {
                        tempFile.copyTo(targetFile, overwrite = true)
                        tempFile.delete()
                    }
                    // True only when the final file exists and is non-empty, the same test
                    // getTtsAudioSuspend repeats.
                    targetFile.exists() && targetFile.length() > 0
                }
            } catch (e: IOException) {
                Log.e("TtsCacheManager", "下载异常", e)
                false
            }
        }
    }
    
    private fun resolveCacheRoot(context: Context, name: String): File {
        // The external cache is chosen when storage is mounted or is not removable; otherwise the
        // internal cache directory is used.
        val root = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() ||
            !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir?.path
        } else {
            context.cacheDir.path
        }
        return File(root + File.separator + name)
    }
    
    private fun md5(s: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(s.toByteArray())
            // Each byte becomes two lowercase hex digits, giving a 32-character name for text of
            // any length.
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // If MD5 is unavailable, the string's hash code is used instead, which is shorter and
            // may start with a minus sign.
            s.hashCode().toString()
        }
    }
}
