/*
 * Assembles the networking stack: a Gson with a fixed number policy, an OkHttp client whose
 * interceptors run in a set order, and a Retrofit instance tying a base URL, client and Gson
 * together. Callers build the Gson and client first, then pass them into createRetrofit.
 */
package app.network

import app.baseurl.DynamicUrlInterceptor
import app.util.AppLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Gson, OkHttp clients and Retrofit instances the repositories and the DI graph use.
 */
object NetworkFactory {
    /**
     * Numbers read into untyped values become Long when integral and Double otherwise, so 3 reads
     * as 3L and 3.5 as 3.5.
     */
    fun createGson(): Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /**
     * The base-URL rewrite runs before the token is added; either interceptor may be left out.
     */
    fun createOkHttpClient(
        authInterceptor: AuthTokenInterceptor?,
        dynamicUrlInterceptor: DynamicUrlInterceptor?,
        enableLogging: Boolean
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        // Interceptors run in the order they are added, so the logging one below sees the
        // rewritten URL and the token header.
        dynamicUrlInterceptor?.let { builder.addInterceptor(it) }
        authInterceptor?.let { builder.addInterceptor(it) }
        if (enableLogging) {
            builder.addInterceptor { chain ->
                val request = chain.request()
                val response = chain.proceed(request)
                AppLogger.d("HTTP ${request.method} ${request.url} -> ${response.code}")
                response
            }
        }
        return builder.build()
    }

    fun createRetrofit(baseUrl: String, okHttpClient: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
}
