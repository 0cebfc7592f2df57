package app.ui.component

import app.util.AppLogger
import io.brararen.service.ErrorLogCaptureService

private class SendPendingLogsCoroutine(
    private val errorLogService: ErrorLogCaptureService,
) {
    suspend operator fun invoke() {
        // The value sendPendingLogs returns is logged as the count sent by this manual trigger.
        val sent = errorLogService.sendPendingLogs()
        AppLogger.d("Manual send: $sent error logs sent")
    }
}
