/*
 * Builds a Handler for a given looper whose messages are asynchronous where the platform allows,
 * choosing the route by SDK level and falling back to an ordinary Handler. The object's
 * initializer runs this once for the main looper and passes the result to HandlerHolder.
 */
package app.display

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object FrameCallbackSupport {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Build a holder for the main looper; a failure is ignored
        runCatching { HandlerHolder(createHandler(Looper.getMainLooper())) }.getOrNull()
    }

    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // Reached only when the three-argument constructor is absent, so the handler posts
            // ordinary synchronous messages.
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
}
