package app.codec

import android.media.MediaCodecList
import android.media.MediaFormat
import app.util.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Queries [MediaCodecList] to build a [DeviceCodecCapabilities] snapshot of the hardware
 * video decoders: their resolution bounds and maximum concurrent decoder instances.
 */
@Singleton
public class CodecCapabilityProbe @Inject constructor() {

    /**
     * Represents common hardware codec/resolution metadata.
     *
     * @property maxVideoWidth The maximum decodable video dimension width (px).
     * @property maxVideoHeight The maximum decodable video dimension height (px).
     * @property supportedCodecs List of supported hardware video MIME types.
     * @property maxConcurrentDecoders The maximum concurrently active hardware video decoders.
     * @property perCodec Detailed capabilities broken down by individual codec variants.
     */
    public data class DeviceCodecCapabilities(
        val maxVideoWidth: Int,
        val maxVideoHeight: Int,
        val supportedCodecs: List<String>,
        val maxConcurrentDecoders: Int,
        val perCodec: List<CodecCapability>
    )

    /**
     * Resolution bounds and decoder instance capacity of one hardware video codec.
     *
     * @property mimeType Codec MIME type (e.g. "video/avc" for H.264).
     * @property maxWidth Maximum width pixels.
     * @property maxHeight Maximum height pixels.
     * @property maxConcurrentInstances Safe number of simultaneous concurrent hardware decode instances.
     */
    public data class CodecCapability(
        val mimeType: String,
        val maxWidth: Int,
        val maxHeight: Int,
        val maxConcurrentInstances: Int
    )

    /**
     * Computed once, on the first getCapabilities() call, and then reused; Kotlin's default lazy
     * is synchronized, so concurrent first calls still probe only once.
     */
    private val probedCapabilities: DeviceCodecCapabilities by lazy {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val perCodec = mutableListOf<CodecCapability>()
        val codecsFound = mutableSetOf<String>()

        for (info in codecList.codecInfos) {
            if (info.isEncoder) continue

            // Filter out software decoders (OMX.google / c2.android / c2.soft) and AAC decoders
            val codecName = info.name
            // These prefix checks are case-sensitive.
            if (codecName.startsWith("OMX.google.") ||
                codecName.startsWith("c2.android.") ||
                codecName.startsWith("c2.soft.") ||
                codecName.startsWith("AAC")
            ) {
                continue
            }

            // A codec with null supportedTypes is skipped entirely.
            val supportedTypes = info.supportedTypes ?: continue
            for (type in supportedTypes) {
                if (type in SUPPORTED_VIDEO_MIME_TYPES) {
                    try {
                        val codecCaps = info.getCapabilitiesForType(type)
                        val videoCaps = codecCaps.videoCapabilities

                        if (videoCaps != null) {
                            val maxW = videoCaps.supportedWidths.upper
                            val maxH = videoCaps.supportedHeights.upper

                            // Max concurrent decoder instances limit:
                            val maxInst = try {
                                // Any exception here yields a single instance rather than dropping
                                // the codec.
                                codecCaps.maxSupportedInstances
                            } catch (e: Exception) {
                                1
                            }

                            // Clamp to at least one instance
                            val safeInst = maxInst.coerceAtLeast(1)

                            // Keep the entry with the largest resolution per MIME type
                            val existingCap = perCodec.find { it.mimeType == type }
                            val newCap = CodecCapability(
                                mimeType = type,
                                maxWidth = maxW,
                                maxHeight = maxH,
                                maxConcurrentInstances = safeInst
                            )

                            // A codec replaces the stored entry only if its area is strictly
                            // larger, so on a tie the first codec listed wins. Its instance count
                            // replaces the old one too, so maxConcurrentInstances belongs to the
                            // largest codec, not the most capable one.
                            if (existingCap == null || (maxW * maxH) > (existingCap.maxWidth * existingCap.maxHeight)) {
                                // Removing and re-adding moves this MIME type to the end of
                                // perCodec.
                                perCodec.removeIf { it.mimeType == type }
                                perCodec.add(newCap)
                                codecsFound.add(type)
                                AppLogger.d("CodecCapabilities: $codecName supports $type up to ${maxW}x${maxH}, maxInstances=$safeInst")
                            }
                        }
                    } catch (e: Exception) {
                        // A failure for one type skips only that type; the remaining types and
                        // codecs are still probed.
                        AppLogger.w(e, "CodecCapabilities: failed to query $codecName for $type")
                    }
                }
            }
        }

        if (perCodec.isEmpty()) {
            AppLogger.w("CodecCapabilities: no hardware video decoders found, using conservative defaults")
            // Int.MAX_VALUE imposes no resolution bound when nothing was probed, while the decoder
            // count falls back to 2.
            DeviceCodecCapabilities(
                maxVideoWidth = Int.MAX_VALUE,
                maxVideoHeight = Int.MAX_VALUE,
                supportedCodecs = emptyList(),
                maxConcurrentDecoders = 2,
                perCodec = emptyList()
            )
        } else {
            // Width and height maxima are taken independently and may come from different codecs.
            // For example, 4096x2304 and 2304x4096 give 4096x4096, which neither codec may decode.
            val maxW = perCodec.maxOf { it.maxWidth }
            val maxH = perCodec.maxOf { it.maxHeight }
            // The bottleneck is the minimum across supported codecs
            val overallMaxConcurrent = perCodec.minOf { it.maxConcurrentInstances }
                .coerceIn(1, 4)

            val snapshot = DeviceCodecCapabilities(
                maxVideoWidth = maxW,
                maxVideoHeight = maxH,
                supportedCodecs = codecsFound.toList(),
                maxConcurrentDecoders = overallMaxConcurrent,
                perCodec = perCodec
            )
            AppLogger.i("CodecCapabilities: aggregated maxVideo=${maxW}x${maxH}, codecs=${codecsFound}, maxConcurrentDecoders=$overallMaxConcurrent")
            snapshot
        }
    }

    /**
     * Retrieves the device-aggregated capability snapshot.
     */
    public fun getCapabilities(): DeviceCodecCapabilities = probedCapabilities

    public companion object {
        val SUPPORTED_VIDEO_MIME_TYPES = setOf(
            MediaFormat.MIMETYPE_VIDEO_AVC,  // H.264
            MediaFormat.MIMETYPE_VIDEO_HEVC, // HEVC / H.265
            MediaFormat.MIMETYPE_VIDEO_VP9,  // VP9
            MediaFormat.MIMETYPE_VIDEO_AV1   // AV1
        )
    }
}
