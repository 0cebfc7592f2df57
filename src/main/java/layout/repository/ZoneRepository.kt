/*
 * Implements ZoneInfo as an injected singleton that holds a ZoneDao and a ZoneContentItemDao; its
 * body declares no members of its own.
 */
package layout.repository

import app.zone.ZoneInfo
import io.brararen.data.local.dao.ZoneContentItemDao
import io.brararen.data.local.dao.ZoneDao
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class ZoneRepository @Inject constructor(
    private val zoneDao: ZoneDao,
    private val zoneContentItemDao: ZoneContentItemDao
) : ZoneInfo {

    init {
        MutableStateFlow(emptyList<Any>())
    }
}
