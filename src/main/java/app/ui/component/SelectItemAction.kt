/*
 * Passes a chosen id string to the controller's setScreenId.
 */
package app.ui.component

import app.playback.ZonePlayerController

class SelectItemAction(
    private val target: ZonePlayerController
) : (String) -> Unit {
    override fun invoke(id: String) {
        target.setScreenId(id)
    }
}
