package app.playback

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

@Singleton
class VideoCacheManager @Inject constructor(
  @ApplicationContext private val context: Context,
) {
  // Persistent media directories under filesDir; their size is bounded by
  // evictOverCap().
  private val videosDir: File by lazy {
    File(context.filesDir, "media/videos").apply { if (!exists()) mkdirs() }
  }
  private val imagesDir: File by lazy {
    File(context.filesDir, "media/images").apply { if (!exists()) mkdirs() }
  }

  private val locks = mutableMapOf<String, Any>()

  /**
   * Cache key for a media URL: SHA-256 hex of the URL with its query string
   * and fragment stripped.
   */
  fun cacheKey(url: String): String {
    // URLs that differ only in query or fragment hash to the same file.
    val hashInput = url.substringBefore("?").substringBefore("#")
    val digest = MessageDigest.getInstance("SHA-256").digest(hashInput.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
  }

  /**
   * Lowercased extension of the URL's last path segment (query ignored),
   * or `.mp4` when the segment has none.
   */
  private fun videoExtension(url: String): String {
    val path = url.substringBefore("?")
    val segmentStart = path.lastIndexOf("/").let { if (it == -1) 0 else it + 1 }
    val file = path.substring(segmentStart)
    val dot = file.lastIndexOf('.')
    // Only the last path segment counts, so dots in directory names are ignored. For example,
    // ".../v1.2/Clip.MOV?t=1" gives ".mov", while ".../clip" and ".../clip." give ".mp4".
    return if (dot < 0 || dot >= file.length - 1) ".mp4" else file.substring(dot).lowercase()
  }

  /**
   * Cache an image from URL to local file.
   */
  suspend fun cacheImage(url: String): Result<File> = cacheMedia(url, isVideo = false, onProgress = null)

  /**
   * Cache a video from URL to local file.
   */
  suspend fun cacheVideo(url: String): Result<File> = cacheMedia(url, isVideo = true, onProgress = null)

  /**
   * Cache media from URL to local file with optional progress reporting.
   * Returns immediately if media is already cached (calls [onProgress] with 1/1).
   *
   * @param url The media URL to cache
   * @param isVideo True for video, false for image
   * @param onProgress Optional callback for download progress (bytesRead, totalBytes)
   * @return Result containing the cached file or error
   */
  suspend fun cacheMedia(
    url: String,
    isVideo: Boolean,
    onProgress: ((bytesRead: Long, totalBytes: Long) -> Unit)?,
  ): Result<File> = withContext(Dispatchers.IO) {
    // Locks are keyed by the URL with query and fragment stripped, the same input cacheKey hashes,
    // so requests that map to one cache file wait on each other. The map only gains entries.
    val lock = synchronized(locks) {
      locks.getOrPut(url.substringBefore("?").substringBefore("#")) { Any() }
    }
    // This blocking monitor is held for the whole download. A second caller for the same key waits
    // here, then finds the file through findCachedFile.
    synchronized(lock) {
      val mediaType = if (isVideo) "video" else "image"

      try {
        // Check if already cached
        val cached = findCachedFile(url, isVideo)
        if (cached != null) {
          Timber.d("Media already cached: $url")
          // A 1/1 report lets callers treat a cache hit like a finished download.
          onProgress?.invoke(1L, 1L)
          return@withContext Result.success(cached)
        }

        Timber.d("Downloading $mediaType: $url")

        val extension = if (isVideo) videoExtension(url) else imageExtension(url)
        val fileName = "${cacheKey(url)}$extension"
        val targetDir = if (isVideo) videosDir else imagesDir
        val outputFile = File(targetDir, fileName)
        // The temp file sits in the target directory so the final rename stays within one
        // directory.
        val tempFile = File(targetDir, "$fileName.tmp")

        val connection = URL(url).openConnection().apply {
          connectTimeout = 10000
          readTimeout = 15000
        }

        // Non-HTTP connections skip the status check.
        if (connection is HttpURLConnection) {
          val code = connection.responseCode
          if (code !in 200..299) {
            throw IOException("HTTP $code for $url")
          }
        }

        // This is -1 when the length is unknown, and onProgress then receives -1 as totalBytes.
        val totalBytes = connection.contentLengthLong
        var bytesRead = 0L

        connection.getInputStream().use { input ->
          FileOutputStream(tempFile).use { output ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
              output.write(buffer, 0, read)
              bytesRead += read
              onProgress?.invoke(bytesRead, totalBytes)
            }
            Timber.d("Downloaded ${if (isVideo) "video" else "image"} to temp: $url (${bytesRead / 1024}KB)")
          }
        }

        // Atomic rename after successful download
        if (tempFile.renameTo(outputFile)) {
          Timber.d("Successfully cached $mediaType: $url")
          Result.success(outputFile)
        } else {
          // A failed rename still counts as success when the final file already exists.
          if (outputFile.exists()) {
            Timber.d("$mediaType was cached by another thread: $url")
            tempFile.delete()
            Result.success(outputFile)
          } else {
            Timber.e("Failed to rename temp file for $url")
            tempFile.delete()
            Result.failure(Exception("Failed to rename temp file"))
          }
        }
      } catch (e: SocketTimeoutException) {
        Timber.w(e, "Timeout caching $mediaType: $url - will stream instead")
        // Removes the partial download so it is never picked up as a cached file.
        deleteTempFile(url, isVideo)
        Result.failure(e)
      } catch (e: Exception) {
        Timber.e(e, "Error caching $mediaType: $url")
        deleteTempFile(url, isVideo)
        Result.failure(e)
      }
    }
  }

  /**
   * Best-effort removal of the partial download for [url]; failures are ignored.
   */
  private fun deleteTempFile(url: String, isVideo: Boolean) {
    try {
      val extension = if (isVideo) videoExtension(url) else imageExtension(url)
      val fileName = "${cacheKey(url)}$extension"
      val targetDir = if (isVideo) videosDir else imagesDir
      File(targetDir, "$fileName.tmp").delete()
    } catch (ignored: Exception) {
    }
  }

  /**
   * Find cached media file by URL.
   */
  fun findCachedFile(url: String, isVideo: Boolean): File? {
    val extension = if (isVideo) videoExtension(url) else imageExtension(url)
    val fileName = "${cacheKey(url)}$extension"
    val targetDir = if (isVideo) videosDir else imagesDir
    val file = File(targetDir, fileName)
    return file.takeIf { it.exists() }
  }

  private fun imageExtension(url: String): String {
    return when {
      // This matches the raw URL end with the query included, so "a.png?x=1" falls through to
      // ".jpg". The name it yields must match the one findCachedFile and pruneCache compute.
      url.endsWith(".png", ignoreCase = true) -> ".png"
      url.endsWith(".jpg", ignoreCase = true) || url.endsWith(".jpeg", ignoreCase = true) -> ".jpg"
      url.endsWith(".webp", ignoreCase = true) -> ".webp"
      url.endsWith(".gif", ignoreCase = true) -> ".gif"
      else -> ".jpg"
    }
  }

  /**
   * Deletes media while the cache exceeds [MAX_CACHE_BYTES]: files not named
   * in [keep] go first, then files in [keep], each group oldest first.
   */
  fun evictOverCap(keep: Set<String>) {
    val files = (imagesDir.listFiles()?.toList().orEmpty() +
      videosDir.listFiles()?.toList().orEmpty())
    var total = files.sumOf { it.length() }
    if (total <= MAX_CACHE_BYTES) return
    Timber.w("Media cache over cap: ${total / (1024 * 1024)}MB > ${MAX_CACHE_BYTES / (1024 * 1024)}MB — evicting oldest files")
    // Files not in keep are evicted before any kept file.
    val groups = listOf(files.filter { it.name !in keep }, files.filter { it.name in keep })
    for (group in groups) {
      for (file in group.sortedBy { it.lastModified() }) {
        if (total <= MAX_CACHE_BYTES) break
        // The running total drops by the file's length even if delete fails, so one pass never
        // loops on the same file.
        total -= file.length()
        file.delete()
      }
    }
  }

  /**
   * Delete leftover temp files and cached files that are not in the active
   * set and are older than 24 hrs, then enforce the size cap.
   */
  fun pruneCache(activePaths: List<String>) {
    try {
      // The media type is unknown here, so both the video and the image file name are protected
      // for each path.
      val activeNames = activePaths.flatMap { path ->
        listOf(
          "${cacheKey(path)}${videoExtension(path)}",
          "${cacheKey(path)}${imageExtension(path)}",
        )
      }.toSet()
      // 24 h is 86,400,000 ms.
      val cutoffMs = System.currentTimeMillis() - 24 * 60 * 60 * 1000L

      listOf(videosDir, imagesDir).forEach { dir ->
        dir.listFiles()?.forEach { file ->
          if (file.name.endsWith(".tmp")) {
            // Temp files are deleted only once stale, so a download still writing keeps its file.
            if (file.lastModified() < cutoffMs) file.delete()
          } else if (file.name !in activeNames && file.lastModified() < cutoffMs) {
            Timber.d("Pruning stale media file: ${file.name}")
            file.delete()
          }
        }
      }
      // Active files are evicted last, and only if the cap is still exceeded.
      evictOverCap(activeNames)
    } catch (e: Exception) {
      Timber.e(e, "Failed to maintain media cache")
    }
  }

  /**
   * Preload all media for a playlist.
   */
  suspend fun preloadAll(videoUrls: List<String>, imageUrls: List<String>) {
    Timber.d("Preloading ${videoUrls.size} videos and ${imageUrls.size} images")

    preloadVideos(videoUrls)
    preloadImages(imageUrls)
  }

  private suspend fun preloadImages(imageUrls: List<String>) {
    Timber.d("Preloading ${imageUrls.size} images")

    imageUrls.forEach { url ->
      if (findCachedFile(url, isVideo = false) == null) {
        // Already-cached URLs are skipped without taking the lock, and cacheMedia re-checks under
        // it.
        cacheImage(url)
          .onSuccess { Timber.d("Preloaded image: $url") }
          .onFailure { Timber.e(it, "Failed to preload image: $url") }
      }
    }
  }

  private suspend fun preloadVideos(videoUrls: List<String>) {
    Timber.d("Preloading ${videoUrls.size} videos")

    videoUrls.forEach { url ->
      if (findCachedFile(url, isVideo = true) == null) {
        cacheVideo(url)
          .onSuccess { Timber.d("Preloaded video: $url") }
          .onFailure { Timber.e(it, "Failed to preload video: $url") }
      }
    }
  }

  private companion object {
    /** Hard ceiling for the persistent media cache across both subdirectories. */
    const val MAX_CACHE_MB = 4096L
    /**
     * 4096 MB is 4,294,967,296 bytes, which is beyond Int range, hence Long.
     */
    const val MAX_CACHE_BYTES = MAX_CACHE_MB * 1024 * 1024
  }

  init {
    // One-shot migration: move files from the legacy cacheDir/videos and
    // cacheDir/images into filesDir, then remove the emptied legacy dirs.
    try {
      listOf(
        File(context.cacheDir, "videos") to videosDir,
        File(context.cacheDir, "images") to imagesDir,
      ).forEach { (legacy, target) ->
        legacy.listFiles()?.forEach { file ->
          try {
            val dest = File(target, file.name)
            if (dest.exists()) {
              file.delete()
            } else {
              // renameTo can fail, for example across filesystems, so the file is copied instead.
              // copyTo is safe to call because dest was checked to be absent.
              if (!file.renameTo(dest)) {
                file.copyTo(dest)
                file.delete()
              }
              Timber.d("Migrated cached media: ${file.name}")
            }
          } catch (e: Exception) {
            Timber.w(e, "Failed to migrate cached file: ${file.name}")
          }
        }
        // Legacy dirs are removed only once empty, so files that failed to migrate are retried on
        // the next construction.
        if (legacy.exists() && legacy.listFiles()?.isEmpty() == true) legacy.delete()
      }
    } catch (e: Exception) {
      Timber.e(e, "Failed to migrate legacy media cache")
    }
  }
}
