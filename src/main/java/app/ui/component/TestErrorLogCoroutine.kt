package app.ui.component

import io.brararen.service.ErrorLogCaptureService

private class TestErrorLogCoroutine(
    private val errorLogService: ErrorLogCaptureService,
) {
    /**
     * The exception is thrown and caught on purpose so captureError gets a real exception with a
     * stack trace, tagged "test_error".
     */
    suspend operator fun invoke() {
        try {
            throw RuntimeException("Test error from debug panel")
        } catch (e: Exception) {
            errorLogService.captureError(e, "test_error")
        }
    }
}
