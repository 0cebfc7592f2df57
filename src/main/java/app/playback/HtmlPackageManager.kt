/*
 * Keeps a local copy of each HTML package and brings it up to date on demand. downloadAndExtract
 * handles one package directory at a time. When the stored version matches it returns the cached
 * index; otherwise it downloads the archive to the cache directory and unpacks it into a sibling
 * temporary directory, which replaces the old copy only once its index file is found.
 * resolveFilePath and getPackageDir read the same layout, and directoryNameFor derives it from the
 * content id, so ids that map to the same name share a directory and a lock.
 */
package app.playback

import android.content.Context
import app.util.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache of HTML packages: each package is a zip archive downloaded from its URL and extracted into
 * its own directory under [packagesDir], where its index file is played from.
 */
@Singleton
class HtmlPackageManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    val packagesDir: File by lazy {
        File(context.filesDir, "html_packages").apply { if (!exists()) mkdirs() }
    }

    /**
     * One lock object per directory name, guarded by synchronizing on the map itself; entries are
     * added and never removed.
     */
    private val locks = mutableMapOf<String, Any>()

    fun getPackageDir(contentId: String): File = File(packagesDir, directoryNameFor(contentId))

    /**
     * Absolute path of the package's index file ([indexPath], else index.html), or null when the
     * package is not extracted.
     */
    fun resolveFilePath(contentId: String, indexPath: String?): String? {
        // A null indexPath means index.html at the package root; a directory at that path does not
        // count.
        val file = File(getPackageDir(contentId), indexPath ?: "index.html")
        return file.takeIf { it.isFile }?.absolutePath
    }

    /**
     * Downloads the package archive from [url] and extracts it into the package's directory,
     * unless that version is already there. Gives the local path of the index file.
     */
    suspend fun downloadAndExtract(
        url: String?,
        contentId: String,
        indexPath: String?,
        version: String?,
        downloadProgress: ((bytesRead: Long, totalBytes: Long) -> Unit)?,
    ): Result<String> = withContext(Dispatchers.IO) {
        // Calls for the same package wait for each other, so a second caller finds the finished
        // copy and takes the cached branch; calls for different packages run in parallel.
        val lock = synchronized(locks) { locks.getOrPut(directoryNameFor(contentId)) { Any() } }
        synchronized(lock) {
            val packageDir = getPackageDir(contentId)
            val versionFile = File(packageDir, ".version")
            try {
                val cached = resolveFilePath(contentId, indexPath)
                // With no version given, any extracted copy is used; otherwise the .version file
                // written by the last successful extraction must match exactly, so a copy without
                // that file is fetched again.
                if (cached != null && (version == null || (versionFile.exists() && versionFile.readText() == version))) {
                    AppLogger.d("HTML package already extracted: $contentId (v$version)")
                    return@withContext Result.success(cached)
                }
                if (url.isNullOrEmpty()) {
                    return@withContext Result.failure(IOException("No download URL for HTML package $contentId"))
                }

                AppLogger.d("Downloading HTML package $contentId: $url")
                val archive = File(context.cacheDir, "${packageDir.name}.zip.tmp")
                val connection = URL(url).openConnection().apply {
                    connectTimeout = 10000
                    readTimeout = 30000
                }
                // Reading responseCode sends the request, and any status outside 2xx fails the
                // whole call through the catch below; non-HTTP URLs skip this check.
                if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
                    throw IOException("HTTP ${connection.responseCode} for $url")
                }
                // Minus one when the server sends no length, and progress then reports -1 as the
                // total.
                val totalBytes = connection.contentLengthLong
                var bytesRead = 0L
                connection.getInputStream().use { input ->
                    FileOutputStream(archive).use { output ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            bytesRead += read
                            downloadProgress?.invoke(bytesRead, totalBytes)
                        }
                    }
                }

                // Extracted beside the old copy first, so a failed extraction leaves it in place.
                val extractDir = File(packagesDir, "${packageDir.name}.tmp")
                extractDir.deleteRecursively()
                extractDir.mkdirs()
                try {
                    ZipInputStream(archive.inputStream().buffered()).use { zip ->
                        val root = extractDir.canonicalPath + File.separator
                        var entry = zip.nextEntry
                        while (entry != null) {
                            val target = File(extractDir, entry.name)
                            // Canonical paths resolve ".." segments, so an entry such as ../x that
                            // lands outside the extraction directory aborts it; root ends with a
                            // separator, so a sibling such as name.tmp2 does not match the prefix.
                            if (!target.canonicalPath.startsWith(root)) {
                                throw IOException("Zip entry outside the package: ${entry.name}")
                            }
                            if (entry.isDirectory) {
                                target.mkdirs()
                            } else {
                                target.parentFile?.mkdirs()
                                FileOutputStream(target).use { zip.copyTo(it) }
                            }
                            entry = zip.nextEntry
                        }
                    }
                } finally {
                    // The downloaded archive is removed whether extraction succeeded or failed.
                    archive.delete()
                }

                if (!File(extractDir, indexPath ?: "index.html").isFile) {
                    extractDir.deleteRecursively()
                    throw IOException("HTML package $contentId has no ${indexPath ?: "index.html"}")
                }
                // The old copy is removed only here, after the new one passed the index check; if
                // the rename fails, the new copy is deleted too and the call fails.
                packageDir.deleteRecursively()
                if (!extractDir.renameTo(packageDir)) {
                    extractDir.deleteRecursively()
                    throw IOException("Failed to move extracted package into ${packageDir.name}")
                }
                // Written after the move, so the marker describes a complete copy; a null version
                // deletes any old marker, which the cache check above does not need in that case.
                if (version != null) versionFile.writeText(version) else versionFile.delete()
                AppLogger.d("HTML package extracted: $contentId (${bytesRead / 1024}KB)")
                Result.success(File(packageDir, indexPath ?: "index.html").absolutePath)
            } catch (e: Exception) {
                // Every exception, including the IOExceptions thrown above, is logged and returned
                // as a failure rather than thrown.
                AppLogger.e(e, "Failed to download HTML package $contentId")
                Result.failure(e)
            }
        }
    }

    /**
     * For example, the id "shop/1 a" becomes "shop_1_a"; distinct ids can give the same name.
     */
    companion object {
        /** Directory name of a package: its content id with anything but letters, digits, dot, underscore and hyphen made an underscore. */
        fun directoryNameFor(contentId: String): String = contentId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
