package app.baseurl

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends each request to the stored CMS base URL (DataStore base_url) instead of the fixed one the
 * Retrofit instance was built with: the path below "api/v1/" and the query are kept. Requests go
 * out unchanged until a base URL is set.
 */
class DynamicUrlInterceptor : Interceptor {
    @Volatile
    private var baseUrl: HttpUrl? = null

    fun setBaseUrl(url: String) {
        baseUrl = url.toHttpUrlOrNull()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = baseUrl ?: return chain.proceed(request)
        val path = request.url.encodedPath
        val relative = path.substringAfter("/api/v1/", path.removePrefix("/"))
        val url = base.newBuilder()
            .addEncodedPathSegments(relative)
            .encodedQuery(request.url.encodedQuery)
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
