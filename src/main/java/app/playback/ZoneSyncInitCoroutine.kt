package app.playback

import app.util.AppLogger
import io.brararen.domain.model.ScreenSyncInfo

// Coroutine launched by ZonePlayerManagerImpl to set up screen sync
internal suspend fun ZonePlayerManagerImpl.initializeZoneScreenSyncCoroutine(
    syncInfo: ScreenSyncInfo
    ) {
        try {
            // screenCount falls back to 2 when the sync info gives none; failures are only logged,
            // so the caller is not interrupted.
            webSocketMultiscreenManager.initializeWebSocketMultiscreen(
                syncId = syncInfo.syncId.toString(),
                isPrimary = syncInfo.isPrimary,
                screenCount = syncInfo.screenCount ?: 2,
                null
            )
        } catch (e: Exception) {
            AppLogger.e(e, "SCREEN-SYNC: Failed to initialize WebSocket for screen sync")
        }
    }
