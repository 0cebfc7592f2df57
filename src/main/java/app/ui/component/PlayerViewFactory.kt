/*
 * Inflates a texture-surface PlayerView from a layout resource and publishes it through a shared
 * MutableState, so Compose code holding that state can reach the created view.
 */
package app.ui.component

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView
import io.brararen.R

/** Factory for PlayerView with texture surface; exposes the created view via playerViewState. */
private class PlayerViewFactory(
    private val playerViewState: MutableState<PlayerView?>
) : (Context) -> PlayerView {
    override fun invoke(context: Context): PlayerView {
        val view = LayoutInflater.from(context).inflate(
            R.layout.player_view_texture,
            null
        ) as PlayerView
        // The state is set before returning, so it holds the view as soon as it exists.
        playerViewState.value = view
        return view
    }
}
