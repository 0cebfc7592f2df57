package app.server.time

/**
 * Response structure for server time API.
 */
data class ServerTimeResponse(
    val serverTimeUnixMs: Long,
    val serverTimeIso: String?
)
