package app.ui.component

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.playback.ZonePlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerLayoutChangeListener(
    val playerView: PlayerView,
    val localPlayer: ExoPlayer,
    val coroutineScope: CoroutineScope,
    val zoneController: ZonePlayerController,
    val zoneAlpha: Animatable<Float, AnimationVector1D>
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Only trigger logic on the FIRST layout change (initial attachment)
        v?.removeOnLayoutChangeListener(this)
        
        // Player is attached only after the view's first layout.
        playerView.player = localPlayer
        
        coroutineScope.launch {
            zoneController.play()
            
            // Wait for zone switch to complete
            // Wait for the player to start playing before fading
            val startWait = System.currentTimeMillis()
            // Polls every 50ms; after 3000ms the fade proceeds even if playback never started.
            while (!localPlayer.isPlaying && 
                   System.currentTimeMillis() - startWait < 3000) {
                // Wait up to 3 seconds for the player to start playing
                delay(50)
            }
            
            // Short delay, then animate zoneAlpha to 0
            delay(150)
            // Fades over 250ms, starting 150ms after playback begins or the wait times out.
            zoneAlpha.animateTo(
                targetValue = 0f,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 250)
            )
        }
    }
}
