/*
 * Binds a controller and returns a lambda that passes each id to its setScreenId.
 */
package app.ui.component

import app.playback.ZonePlayerController

val itemSelectionHandler = { selector: ZonePlayerController ->
    { id: String -> selector.setScreenId(id) }
}
