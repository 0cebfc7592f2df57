package app.playback

import android.content.Context
import app.util.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class ApkCache @Inject constructor(
    @param:ApplicationContext val context: Context
) {
    /**
     * The directory is created on first access, not at construction.
     */
    val updatesDir: File by lazy {
        File(context.filesDir, "apk_updates").also { dir ->
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
    }

    suspend fun fetchApk(url: String, targetName: String, onProgress: ProgressCallback): Result<File> {
        return withContext(Dispatchers.IO) {
            ApkDownloadWork(url, this@ApkCache, targetName, onProgress).execute()
        }
    }

    fun apkFile(version: String): File {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "1.2/beta" gives "app-1.2_beta.apk" inside updatesDir.
        val sanitised = version.replace(Regex("[^A-Za-z0-9._-]"), "_")
        if (sanitised != version) {
            AppLogger.w("APK version sanitised: '$version' -> '$sanitised'")
        }
        return File(updatesDir, "app-$sanitised.apk")
    }
}
