/*
 * A Callable whose a field picks the work: 0 passes b as a ByteArray to DataSourceBitmapLoader.c,
 * while any other value casts b to a0_2 and returns the next id from the WorkDatabase in its a
 * field.
 */
package androidx.media3.datasource

import androidx.lifecycle.a0_2
import androidx.work.impl.WorkDatabase

import java.io.IOException
import java.util.concurrent.Callable

import n2.d_2

class b_2(@JvmField val b: Any, @JvmField val a: Int) : Callable<Any> {

    @Throws(IOException::class)
    override fun call(): Any {
        return when (a) {
            0 -> DataSourceBitmapLoader.c(b as ByteArray)
            else -> {
                val holder = b as a0_2
                val database = holder.a as WorkDatabase
                // Hand out the stored id and persist the next one, wrapping to 0 at Int.MAX_VALUE
                val stored = database.b().b("next_alarm_manager_id")
                val current = stored?.toInt() ?: 0
                // Example: with nothing stored, 0 is returned and 1 stored; with Int.MAX_VALUE
                // stored, that value is returned and 0 stored.
                val next = if (current != Int.MAX_VALUE) current + 1 else 0
                database.b().a(d_2("next_alarm_manager_id", next.toLong()))
                current
            }
        }
    }
}
