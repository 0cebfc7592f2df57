package app.playback

class PlayStarter(
  private val owner: ZonePlayerImpl,
) {
  suspend operator fun invoke() {
    // Does nothing when no player exists, since the call is null-safe.
    owner.player?.play()
  }
}
