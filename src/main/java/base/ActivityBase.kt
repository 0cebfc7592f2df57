package base

import androidx.activity.ComponentActivity

/**
 * Base of the activities that the DI graph does not inject (the splash screen).
 */
open class ActivityBase : ComponentActivity()
