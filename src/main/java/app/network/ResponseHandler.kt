package app.network

import retrofit2.Response

/**
 * Turns a Retrofit response into a Result: the body on success, otherwise a failure carrying the
 * HTTP code and message.
 */
class ResponseHandler {
    fun <T> handle(response: Response<T>): Result<T> {
        val body = response.body()
        if (response.isSuccessful && body != null) return Result.success(body)
        val errorBody = response.errorBody()?.string()
        return Result.failure(
            Exception("HTTP ${response.code()} ${response.message()}" + (errorBody?.let { " - $it" } ?: ""))
        )
    }
}
