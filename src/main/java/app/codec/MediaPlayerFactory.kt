package app.codec

import android.app.ActivityManager
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.util.AppLogger

/**
 * Creates pre-configured [ExoPlayer] instances:
 *
 * **Resolution capping** — uses the device codec capabilities from
 * [CodecCapabilityProbe] and applies a [DefaultTrackSelector] parameter so ExoPlayer
 * never selects video tracks that exceed the reported maximum resolution.
 * When no capabilities are known the selector falls back to an SD ceiling.
 *
 * **RAM-aware buffering** — inspects `ActivityManager.MemoryInfo.totalMem` and
 * selects a `DefaultLoadControl` buffer strategy:
 * - Devices with < 3 GB RAM → tight buffers (min 2 s / max 5 s)
 * - Devices with ≥ 3 GB RAM → standard buffers (min 5 s / max 20 s)
 *
 * Repeat mode, play-when-ready and volume are set here as well.
 */
object MediaPlayerFactory {

    /**
     * Build an [ExoPlayer] configured for this screen.
     *
     * @param context  Context used for the track selector, player and RAM stats.
     * @param muted    When `true` the audio track is disabled and the volume is 0.
     * @param capabilities The probed [CodecCapabilityProbe.DeviceCodecCapabilities].
     *                 When `null` or without per-codec entries the player caps video at SD.
     */
    fun createPlayer(
        context: Context,
        muted: Boolean,
        capabilities: CodecCapabilityProbe.DeviceCodecCapabilities?
    ): ExoPlayer {
        // ── Track selector: cap to device resolution ──────────────────────────
        val selector = DefaultTrackSelector(context).also { sel ->
            val paramsBuilder = sel.buildUponParameters()
            // A capabilities object with no per-codec entries is treated like null and also falls
            // back to SD.
            if (capabilities != null && capabilities.perCodec.isNotEmpty()) {
                paramsBuilder.setMaxVideoSize(
                    capabilities.maxVideoWidth,
                    capabilities.maxVideoHeight
                )
                AppLogger.d(
                    "MediaPlayerFactory: capping video to device max " +
                        "${capabilities.maxVideoWidth}x${capabilities.maxVideoHeight}"
                )
            } else {
                // In Media3 this is equivalent to a maximum of 1279x719, so 720p and larger tracks
                // are excluded.
                paramsBuilder.setMaxVideoSizeSd() // SD fallback
                AppLogger.d("MediaPlayerFactory: codec capabilities unknown — capping video to SD")
            }
            if (muted) {
                // With audio disabled, no audio track is selected. The volume is also set to 0
                // further down.
                paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
            }
            // The parameters must be applied before the selector is handed to the player builder
            // below.
            sel.setParameters(paramsBuilder.build())
        }

        // ── Load control: adapt buffer durations to available RAM ─────────────
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // totalMem is in bytes, and the division truncates. A device reporting 3,000,000,000 bytes
        // gives 2861 MB and gets the tight buffers.
        val totalRamMb = memInfo.totalMem / (1024 * 1024)

        val bufferDurations = if (totalRamMb < 3_072L) {
            // Low-RAM device (< 3 GB): keep buffers tight
            AppLogger.d("MediaPlayerFactory: Low-RAM device (${totalRamMb}MB) — using tight buffers")
            BufferDurations(
                minBufferMs = 2_000,
                maxBufferMs = 5_000,
                bufferForPlaybackMs = 1_000,
                bufferForPlaybackAfterRebufferMs = 2_000
            )
        } else {
            // Normal device (≥ 3 GB): standard buffering
            BufferDurations(
                minBufferMs = 5_000,
                maxBufferMs = 20_000,
                bufferForPlaybackMs = 1_500,
                bufferForPlaybackAfterRebufferMs = 5_000
            )
        }

        // DefaultLoadControl rejects durations where either playback threshold exceeds
        // minBufferMs, or minBufferMs exceeds maxBufferMs. Both presets keep these within limits,
        // and the low-RAM rebuffer value equals its minimum.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                bufferDurations.minBufferMs,
                bufferDurations.maxBufferMs,
                bufferDurations.bufferForPlaybackMs,
                bufferDurations.bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // ── Assemble player ────────────────────────────────────────────────────
        return ExoPlayer.Builder(context)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // Playback stops at the end of the media instead of looping.
                repeatMode = Player.REPEAT_MODE_OFF
                // The player does not start on its own after preparing; the caller must set
                // playWhenReady.
                playWhenReady = false
                volume = if (muted) 0f else 1f
            }
    }

    /** Buffer duration configuration. All durations are in milliseconds. */
    private data class BufferDurations(
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForPlaybackAfterRebufferMs: Int
    )
}
