package layout.repository

import domain.ZoneInfo
import io.brararen.data.local.dao.ZoneContentItemDao
import io.brararen.data.local.dao.ZoneDao
import javax.inject.Inject
import javax.inject.Singleton
import k4.d0_2
import k5.r0_2

/**
 * Hilt builds one instance and shares it with every injection site.
 */
@Singleton
class ZoneRepository @Inject constructor(
    private val zoneDao: ZoneDao,
    private val zoneContentItemDao: ZoneContentItemDao
) : ZoneInfo {

    init {
        r0_2.a(d0_2.e)
    }
}
