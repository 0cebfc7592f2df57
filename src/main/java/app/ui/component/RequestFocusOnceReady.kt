package app.ui.component

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus after the next frame, once the requester's node is attached.
 */
internal suspend fun FocusRequester.requestFocusOnceReady() {
    withFrameNanos { }
    requestFocus()
}
