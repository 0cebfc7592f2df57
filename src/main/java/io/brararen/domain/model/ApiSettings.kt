/*
 * Holds the screen's server connection settings with blank-string defaults, so readiness is judged
 * by blank checks rather than null checks.
 */
package io.brararen.domain.model

data class ApiSettings(
    val baseUrl: String = "",
    val authServerUrl: String = "",
    val screenId: String = "",
    val bearerToken: String = "",
    val refreshInterval: Int = 300,
    val screenRotation: Int? = null,
    val screenResolutionWidth: Int? = null,
    val screenResolutionHeight: Int? = null
) {
    /**
     * Trailing slashes are stripped first, so baseUrl "x/" and screenId "abc" give
     * "x/screens/abc/display".
     */
    fun getScreenDisplayUrl(): String {
        return "${baseUrl.trimEnd('/')}/screens/$screenId/display"
    }
    
    /**
     * screenId is not checked here, unlike in isFullyConfigured.
     */
    fun isConfigured(): Boolean {
        return !baseUrl.isBlank() && !bearerToken.isBlank()
    }
    
    fun isFullyConfigured(): Boolean {
        return !baseUrl.isBlank() && !screenId.isBlank() && !bearerToken.isBlank()
    }
}
