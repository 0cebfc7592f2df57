package app.util

import timber.log.Timber

/**
 * The program's logger: Timber, under the names its callers use ([logger], [log] and [instance] are the same
 * logger; [debug], [warn] and [error] take a message or a lambda that builds it).
 */
object AppLogger {
    @JvmField val logger = AppLogger
    @JvmField val log = AppLogger
    @JvmField val instance = AppLogger

    @JvmStatic fun d(message: String, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun d(t: Throwable?, message: String, vararg args: Any?) = Timber.d(t, message, *args)
    @JvmStatic fun i(message: String, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun i(t: Throwable?, message: String, vararg args: Any?) = Timber.i(t, message, *args)
    @JvmStatic fun w(message: String, vararg args: Any?) = Timber.w(message, *args)
    @JvmStatic fun w(t: Throwable?, message: String, vararg args: Any?) = Timber.w(t, message, *args)
    @JvmStatic fun w(t: Throwable?) = Timber.w(t)
    @JvmStatic fun e(message: String, vararg args: Any?) = Timber.e(message, *args)
    @JvmStatic fun e(t: Throwable?, message: String, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun e(t: Throwable?) = Timber.e(t)

    fun debug(message: String) = Timber.d(message)
    fun debug(message: () -> String) = Timber.d(message())
    fun warn(message: String) = Timber.w(message)
    fun warn(message: () -> String) = Timber.w(message())
    fun warning(message: String) = Timber.w(message)
    fun warning(t: Throwable?, message: String) = Timber.w(t, message)
    fun error(message: () -> String) = Timber.e(message())
    fun error(t: Throwable?, message: () -> String) = Timber.e(t, message())
}
