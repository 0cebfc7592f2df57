package app.playback

/** Handles the HTML-ready signal by releasing the outgoing player. */
internal fun ZonePlayerImpl.signalHtmlReady() {
    // The HTML-ready signal triggers the release; the string tags its cause.
    releaseOutgoingPlayer("HTML ready")
}
