package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/** Waits the video's scheduled duration then advances to the next content item. */
internal suspend fun ZonePlayerImpl.playbackDurationTimer(
    durationRef: Ref.LongRef,
    seconds: Int,
    item: ZoneContentItem,
) {
    // durationRef.element is read once here; seconds appears only in the log.
    delay(durationRef.element)
    val title = item.title
    AppLogger.d("Video duration expired (${seconds}s), advancing: $title")
    seekToStart()
}
