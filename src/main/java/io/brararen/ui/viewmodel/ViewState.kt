/*
 * Screen states for the layout player; only Error carries data, a message string.
 */
package io.brararen.ui.viewmodel

// ViewState for UI state management
sealed class ViewState {
    object Idle : ViewState()
    object Loading : ViewState()
    object Empty : ViewState()
    object Ready : ViewState()
    object Playing : ViewState()
    data class Error(val message: String) : ViewState()
}
