/*
 * Stores a LifecycleOwner as a view tag; lookup starts at this view and returns the first tagged
 * owner among its View ancestors.
 */
package androidx.lifecycle

import android.view.View

import io.brararen.R

fun View.findViewTreeLifecycleOwner(): LifecycleOwner? {
    return generateSequence(this) { currentView -> currentView.parent as? View }
        .mapNotNull { viewParent -> viewParent.getTag(R.id.view_tree_lifecycle_owner) as? LifecycleOwner }
        .firstOrNull()
}

fun View.setViewTreeLifecycleOwner(owner: LifecycleOwner?) {
    setTag(R.id.view_tree_lifecycle_owner, owner)
}
