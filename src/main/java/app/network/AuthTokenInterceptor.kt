package app.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds "Authorization: Bearer <token>" to each request once a token has been set.
 */
class AuthTokenInterceptor : Interceptor {
    @Volatile
    private var authToken: String? = null

    fun setAuthToken(token: String) {
        authToken = token
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = authToken
        if (token.isNullOrBlank()) return chain.proceed(chain.request())
        return chain.proceed(
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        )
    }
}
