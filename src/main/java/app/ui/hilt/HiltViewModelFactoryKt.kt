package app.ui.hilt

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory

/**
 * Returns a Hilt [ViewModelProvider.Factory] for [owner], or null when the owner
 * provides no default factory.
 */
@Composable
fun rememberHiltViewModelFactory(owner: ViewModelStoreOwner): ViewModelProvider.Factory? {
    return if (owner is HasDefaultViewModelProviderFactory) {
        val context = LocalContext.current
        val delegateFactory = owner.defaultViewModelProviderFactory

        fun getActivity(context: Context): ComponentActivity {
            var ctx = context
            // LocalContext may be a ContextWrapper around the activity, so unwrap baseContext
            // until a ComponentActivity or a non-wrapper context is reached.
            while (ctx !is ComponentActivity && ctx is ContextWrapper) {
                ctx = ctx.baseContext
            }
            if (ctx is ComponentActivity) return ctx

            // Reached when the chain ends without a ComponentActivity, for example with an
            // application context.
            throw IllegalStateException(
                "Expected an activity context for creating a HiltViewModelFactory but instead " +
                        "found: $ctx",
            )
        }

        // The activity serves as both the activity and the saved state owner
        val activity = getActivity(context)
        // delegateFactory is passed along so view models that Hilt does not provide still come
        // from the owner's default factory.
        HiltViewModelFactory.createInternal(
            activity,
            activity,
            null,
            delegateFactory,
        )
    } else {
        null
    }
}
