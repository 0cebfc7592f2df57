/*
 * Downloads an APK over HTTPS into app-private storage and returns its absolute path as a Result.
 * fetchApk runs on the IO dispatcher and asks apkFile for the destination, which cleans the name
 * and places it under updatesDir. It returns at once when that file already exists. Otherwise it
 * streams the body into a temp file in the cache dir and then renames it to the destination. The
 * optional callback receives progress as (downloaded, total) bytes.
 */
package app.playback

import android.content.Context
import app.util.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class ApkCache @Inject constructor(
    @param:ApplicationContext val context: Context
) {
    /**
     * Created on first access, so mkdirs runs only then; a directory removed later is not
     * recreated while this singleton lives.
     */
    val updatesDir: File by lazy {
        File(context.filesDir, "apk_updates").also { dir ->
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
    }

    suspend fun fetchApk(url: String, targetName: String, onProgress: ((Long, Long) -> Unit)?): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                // The scheme check comes before the cache lookup, so an http URL fails even when a
                // matching file already exists.
                if (!url.startsWith("https://", ignoreCase = true)) {
                    AppLogger.w("APK download URL is not HTTPS, refusing: $url")
                    return@withContext Result.failure(SecurityException("APK download URL must be HTTPS: $url"))
                }
                val file = apkFile(targetName)
                // An existing file counts as a finished download without any size check, and
                // progress is reported once as (length, length).
                if (file.exists()) {
                    AppLogger.d("APK already downloaded: $targetName")
                    onProgress?.invoke(file.length(), file.length())
                    return@withContext Result.success(file.absolutePath)
                }
                AppLogger.d("Downloading APK: $url -> $targetName")
                // Download into a temporary cache file first, then move it into place
                val tempFile = File(context.cacheDir, "app_update_${targetName.replace(Regex("[^A-Za-z0-9._-]"), "_")}.apk")
                try {
                    val connection = URL(url).openConnection()
                    connection.connectTimeout = 30000
                    connection.readTimeout = 60000
                    // This is -1 when the server sends no length, and that -1 is passed as the
                    // total on every progress call.
                    val contentLength = connection.contentLengthLong
                    connection.getInputStream().use { input ->
                        FileOutputStream(tempFile).use { stream ->
                            val buffer = ByteArray(8192)
                            var downloaded = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) {
                                    break
                                }
                                stream.write(buffer, 0, read)
                                downloaded += read
                                // Called once per chunk of at most 8192 bytes, with the running
                                // total.
                                onProgress?.invoke(downloaded, contentLength)
                            }
                            AppLogger.d("Downloaded APK: ${downloaded / 1024L}KB")
                        }
                    }
                } catch (e: Exception) {
                    // Removes the partial temp file so a failed transfer leaves nothing behind in
                    // the cache dir.
                    tempFile.delete()
                    AppLogger.e(e, "Failed to download APK: $url")
                    return@withContext Result.failure(e)
                }
                // The target may have been written by another call while this one was downloading,
                // so it is cleared before the rename.
                if (file.exists()) {
                    file.delete()
                }
                tempFile.renameTo(file)
                AppLogger.i("APK downloaded successfully: $targetName -> ${file.absolutePath}")
                Result.success(file.absolutePath)
            } catch (e: Exception) {
                AppLogger.e(e, "Error downloading APK: $targetName")
                Result.failure(e)
            }
        }
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with an
     * underscore, e.g. "v1.2 beta" gives app-v1.2_beta.apk. Versions that differ only in such
     * characters therefore map to the same file.
     */
    fun apkFile(version: String): File {
        val sanitised = version.replace(Regex("[^A-Za-z0-9._-]"), "_")
        if (sanitised != version) {
            AppLogger.w("APK version sanitised: '$version' -> '$sanitised'")
        }
        return File(updatesDir, "app-$sanitised.apk")
    }
}
