package app.playback

import android.view.Window
import app.util.AppLogger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.time.Instant

/**
 * Captures screenshots periodically until [expiresAt], stopping early after
 * three consecutive attempts without an activity window.
 */
internal suspend fun runScreenshotCaptureJob(
  scope: CoroutineScope,
  processor: RemoteCommandProcessor,
  expiresAt: Instant,
  intervalSeconds: Int
) {
  val service = processor.screenshotCaptureService
  // Only missing windows change this count. Capture exceptions neither raise nor reset it.
  var consecutiveFailures = 0
  while (scope.isActive && Instant.now().isBefore(expiresAt)) {
    try {
      val activity: Window? = service.windowProvider?.invoke()
      if (activity != null) {
        service.captureAndUpload()
        consecutiveFailures = 0 // Reset failure counter on success
      } else {
        consecutiveFailures++
        if (consecutiveFailures >= 3) {
          logger.w("No activity window after $consecutiveFailures attempts, stopping periodic screenshot capture")
          break
        }
        logger.d("No activity window available for screenshot capture (attempt $consecutiveFailures)")
      }
    } catch (e: Exception) {
      logger.e(e, "Failed to capture screenshot in periodic job")
    }
    
    // Calculate how much time is left until expiry
    val remainingSeconds = expiresAt.epochSecond - Instant.now().epochSecond
    // The wait is capped at the time left. With a 60 s interval and 20 s remaining, it sleeps 20
    // s.
    val sleepSeconds = minOf(intervalSeconds.toLong(), remainingSeconds)
    
    // An interval of zero or less also ends the loop here, after one attempt.
    if (sleepSeconds <= 0) {
      // Time has expired or expires exactly now
      break
    }
    
    // Wait for the next interval
    delay(sleepSeconds * 1000)
  }
  logger.d("Periodic screenshot capture completed or expired")
}
