/*
 * Serves as an AndroidView update step. Once the container has a nonzero measured size, it pins
 * the container's layout params to that pixel size and makes the first child match the parent.
 * Before measurement, nothing changes.
 */
package app.ui.component

import android.view.ViewGroup
import android.widget.FrameLayout

val sizeFrameLayout: (FrameLayout) -> Unit = { container ->
    if (container.width > 0 && container.height > 0) {
        container.layoutParams.apply {
            width = container.width
            height = container.height
            container.layoutParams = this
        }
        val wv = container.getChildAt(0)
        wv?.let {
            (it.layoutParams as FrameLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                it.layoutParams = this
            }
        }
    }
}
