package io.brararen.network.api

import com.google.gson.annotations.SerializedName

/**
 * 네트워크 응답용 콘텐츠 아이템 데이터
 */
data class ContentItemData(
    val type: String,
    val id: Int,
    val title: String,
    val duration: Int,
    val contentType: String?,
    val mime: String?,
    val url: String?,
    val items: List<ContentItemData>?,
    val isMultiscreen: Boolean = false,
    val multiscreenSettings: MultiscreenSettingsData? = null,
    val zoneId: String? = null,
    val container: ContainerData? = null,
    val filename: String? = null,
    val size: String? = null,
    val description: String? = null,
    val indexPath: String? = null,
    val version: String? = null,
    val fit: String? = null,  // ← 이미지 표시 방식
    val scheduledTime: Long? = null,  // ← 예약 시간
    @SerializedName(value = "scheduled_times", alternate = ["scheduledTimes"])
    val scheduled_times: List<ScheduledTimeSlotData>? = null,  // ← 예약 시간 배열
    val scheduledStartUnixMs: Long? = null,  // ← 예약 시작 시간 (Unix timestamp 밀리초)
    val scheduledEndUnixMs: Long? = null,  // ← 예약 종료 시간 (Unix timestamp 밀리초)
    val deliveryMode: String? = null,
    val timeoutMs: Int? = null,
    val refreshIntervalMs: Long? = null,
    val headers: Map<String, String>? = null
)
