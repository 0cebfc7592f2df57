/*
 * Bridges the PixelCopy completion callback to a suspended coroutine. The listener resumes the
 * given continuation once, either with the filled bitmap on success or with an exception carrying
 * the result code. Width and height are used only for logging.
 */
package app.playback

import android.graphics.Bitmap
import android.view.PixelCopy
import app.util.AppLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Resumes the continuation with the copied bitmap, or fails it with the PixelCopy result code
internal class PixelCopyListener(
    private val width: Int,
    private val height: Int,
    private val continuation: Continuation<Bitmap?>,
    private val bitmap: Bitmap
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        if (result == PixelCopy.SUCCESS) {
            AppLogger.d("Captured window bitmap: ${width}x$height")
            continuation.resume(bitmap)
        } else {
            AppLogger.w("PixelCopy failed with result: $result")
            continuation.resumeWithException(Exception("PixelCopy failed: $result"))
        }
    }
}
