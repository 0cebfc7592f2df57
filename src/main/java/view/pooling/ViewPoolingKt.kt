/*
 * Keeps a listener holder in each view's tag and, on release, notifies the listeners of the view
 * and of all its descendants.
 */
package view.pooling

import android.view.View
import androidx.core.view.allViews
import io.brararen.R

fun View.releasePooledViews() {
    allViews.forEach { view ->
        val listeners = view.getOrCreateListenerHolder().listeners
        // Release listeners in reverse order of registration
        for (i in listeners.lastIndex downTo 0) {
            listeners[i].onRelease()
        }
    }
}

fun View.getOrCreateListenerHolder(): ConsentScriptStartResult {
    // The safe cast gives null for a missing tag or one of another type, and a fresh holder then
    // replaces it.
    var result = getTag(R.id.pooling_container_listener_holder_tag) as? ConsentScriptStartResult
    if (result == null) {
        result = ConsentScriptStartResult()
        setTag(R.id.pooling_container_listener_holder_tag, result)
    }
    return result
}
