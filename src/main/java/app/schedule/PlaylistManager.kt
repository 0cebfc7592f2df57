package app.schedule

import javax.inject.Inject
import javax.inject.Singleton

/**
 * App-scoped playlist sync monitor handed to each zone player by the pool; the graph builds it once
 * the schedule calculator and the clock exist.
 */
@Singleton
class PlaylistManager @Inject constructor()
