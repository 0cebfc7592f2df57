package app.playback

import app.codec.CodecCapabilityProbe
import io.brararen.domain.model.ZoneContentItem

/**
 * Reports a video whose resolution exceeds the device's maximum supported resolution.
 */
class ResolutionCheckCoroutine(
    private val player: ZonePlayerImpl,
    private val width: Int,
    private val height: Int,
    private val maxResolution: CodecCapabilityProbe.DeviceCodecCapabilities,
    private val item: ZoneContentItem
) {
    suspend fun run() {
        // Nothing is thrown. The exception only carries the message and a stack into captureError,
        // so playback goes on.
        val exception = Exception(
                        "Video ${width}x${height} exceeds device max ${maxResolution.maxVideoWidth}x${maxResolution.maxVideoHeight}"
                    )
        player.errorLog.captureError(exception, "video_capability_exceeded",
            "Zone: ${player.zone.id}, " +
            "Content: ${item.title}, " +
            "Resolution: ${width}x${height}, " +
            "DeviceMax: ${maxResolution.maxVideoWidth}x${maxResolution.maxVideoHeight}"
        )
    }
}
