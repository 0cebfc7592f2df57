/*
 * Exercises two caches against files served by the StandInServer. The first is the media cache for
 * videos and images; the second is the HTML package store from configStoreProvider. Media fetched
 * by preloadAll is read back by a fresh VideoCacheManager, which finds files by URL and prunes
 * those outside a list of URLs in use. Packages are zips built by zip(), then downloaded,
 * extracted into a per-content directory and resolved to their index file.
 */
package app.playback

import androidx.test.core.app.ApplicationProvider
import app.di.AppComponentImpl
import io.brararen.BrararenApplication
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** Media files and HTML packages fetched from the stand-in into the app's caches. */
@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
    private val context = ApplicationProvider.getApplicationContext<BrararenApplication>()
    private val graph = context.generatedComponent() as AppComponentImpl
    private val server = StandInServer().start()
    private val example = File("stubs/example")

    @After
    fun stop() = server.close()

    @Test
    fun mediaIsDownloadedOnceFoundAgainAndUnusedFilesArePruned() = runBlocking {
        server.serveFile("media/clip.mp4", File(example, "video.mp4"))
        server.serveFile("media/pic.png", File(example, "image.png"))
        val video = "${server.url}/media/clip.mp4"
        val image = "${server.url}/media/pic.png"

        // preloadAll fills the same on-disk cache that VideoCacheManager reads below.
        graph.deviceRegistrarProvider.get().preloadAll(listOf(video), listOf(image))

        // A new instance (as after a restart) finds both; the video is not fetched again.
        val cache = VideoCacheManager(context)
        val cachedVideo = cache.findCachedFile(video, isVideo = true)!!
        assertArrayEquals(File(example, "video.mp4").readBytes(), cachedVideo.readBytes())
        assertNotNull(cache.findCachedFile(image, isVideo = false))
        server.failNext("media/clip.mp4", 500)
        // The failed fetch and the extra token query show that the cached file is returned without
        // a download, and that the token does not change the cache key.
        assertEquals(cachedVideo, cache.cacheVideo("$video?token=2").getOrThrow())

        // 25 hours back: 25 × 60 × 60 × 1000 = 90,000,000 ms, more than a day.
        val dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        // The file is named the way the cache names a video, cacheKey of its URL plus .mp4, so
        // pruning sees it as a cache entry.
        val unused = File(cachedVideo.parentFile, "${cache.cacheKey("${server.url}/media/old.mp4")}.mp4")
        unused.writeText("old")
        assertTrue(unused.setLastModified(dayAgo) && cachedVideo.setLastModified(dayAgo))
        // Both files are equally old; only the one outside the list of URLs in use is deleted.
        cache.pruneCache(listOf(video, image))
        assertFalse(unused.exists())
        assertTrue(cachedVideo.exists())
    }

    @Test
    fun htmlPackageIsDownloadedExtractedAndResolvedToItsIndex() = runBlocking {
        server.serveFile("packages/promo-1.zip", zip("index.html" to "<h1>v1</h1>", "js/app.js" to "run()"))
        server.serveFile("packages/promo-2.zip", zip("start.html" to "<h1>v2</h1>"))
        server.serveFile("packages/broken.zip", zip("other.html" to "?"))
        val manager = graph.configStoreProvider.get()
        val id = "api-content-9"
        // Nothing is installed yet, so resolving with no file name gives null.
        assertNull(manager.resolveFilePath(id, null))

        val path = manager.downloadAndExtract("${server.url}/packages/promo-1.zip", id, null, "1", null).getOrThrow()
        // No index name was passed, and index.html in the package directory is used.
        assertEquals(File(manager.getPackageDir(id), "index.html").absolutePath, path)
        assertEquals("<h1>v1</h1>", File(path).readText())
        assertEquals("run()", File(manager.getPackageDir(id), "js/app.js").readText())
        assertEquals(path, manager.resolveFilePath(id, "index.html"))

        // The same version is not fetched again; a new one replaces the old files.
        server.failNext("promo-1.zip", 500)
        // The same version returns the installed path, whereas the failNext above would fail a
        // download.
        assertEquals(path, manager.downloadAndExtract("${server.url}/packages/promo-1.zip", id, null, "1", null).getOrThrow())
        val v2 = manager.downloadAndExtract("${server.url}/packages/promo-2.zip", id, "start.html", "2", null).getOrThrow()
        assertEquals("<h1>v2</h1>", File(v2).readText())
        // Version 2 names start.html as its index and replaces the directory, so version 1's
        // index.html is gone.
        assertFalse(File(manager.getPackageDir(id), "index.html").exists())

        // A package without its index fails and leaves the installed one in place.
        assertTrue(manager.downloadAndExtract("${server.url}/packages/broken.zip", id, "start.html", "3", null).isFailure)
        assertEquals(v2, manager.resolveFilePath(id, "start.html"))
    }

    private fun zip(vararg entries: Pair<String, String>): File =
        File.createTempFile("package", ".zip").apply {
            deleteOnExit()
            // use closes the stream, which writes the zip's central directory; without it the file
            // would not be a readable zip.
            ZipOutputStream(outputStream()).use { out ->
                entries.forEach { (name, text) ->
                    out.putNextEntry(ZipEntry(name))
                    out.write(text.toByteArray())
                    out.closeEntry()
                }
            }
        }
}
