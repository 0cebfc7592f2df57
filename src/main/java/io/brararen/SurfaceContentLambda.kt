package io.brararen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import app.content.AppContent

@Composable
fun SurfaceContentLambda(rotation: Int?) {
    Surface(
        modifier = Modifier.Companion.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // A null rotation is treated as 0 degrees, so nothing is rotated.
        val rotationDegrees = rotation?.toFloat() ?: 0f

        // We use a custom Layout to swap Width/Height constraints during measurement.
        // This ensures the child "sees" a swapped viewport (e.g. Height as Width)
        // before the graphicsLayer rotates it.
        val measurePolicy = remember(rotationDegrees) {
            // Keyed on the degrees, so a new policy is built only when the rotation changes.
            RotationMeasurePolicy(rotationDegrees)
        }

        // graphicsLayer rotates only the drawn output, around the center. Layout bounds stay
        // unrotated, so the measure policy does the swap.
        Layout(
            content = { AppContent() },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    rotationZ = rotationDegrees,
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                ),
            measurePolicy = measurePolicy
        )
    }
}
