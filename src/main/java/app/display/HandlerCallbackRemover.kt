package app.display

/**
 * Removes [callback] from the handler held by [handler] when invoked.
 *
 * @param handler the holder of the target handler.
 * @param callback the [Runnable] object to remove.
 */
class HandlerCallbackRemover(
    @JvmField val handler: HandlerHolder,
    @JvmField val callback: Runnable,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so the callback is removed on every call, whether or not there was a
     * failure.
     */
    override fun invoke(cause: Throwable?) {
        handler.handler.removeCallbacks(this.callback)
    }
}
