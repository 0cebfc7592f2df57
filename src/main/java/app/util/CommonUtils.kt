/*
 * Holds stateless helpers: building an engine with three components registered in its registry,
 * running a flow-combining block inside a coroutine scope, turning a byte sequence into an escaped
 * printable string, and sign and rounding functions that reject NaN.
 */
package app.util

import android.content.Context
import com.google.crypto.tink.shaded.protobuf.h_2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import p1.l0_2
import q1.d_2
import q1.e_2
import q1.l_2

object CommonUtils {
    
    /**
     * Registers three components in engine.v in order; the first is built from the registry
     * itself, so the registry must already exist when it is created.
     */
    fun createEngine(context: Context): l0_2 {
        val engine = l0_2(context)
        val registry = engine.v
        registry.a(d_2(registry))
        engine.v.a(e_2())
        engine.v.a(l_2())
        return engine
    }

    // Runs the combining block in a flow scope, returning COROUTINE_SUSPENDED while it is still running
    fun runSuspend(
        continuation: Continuation<Unit>,
        arrayFactory: () -> Array<Any?>?,
        transform: Function3<FlowCollector<Any?>, Array<Any?>, Continuation<Unit>, Any?>,
        collector: FlowCollector<Any?>,
        flows: Array<out Flow<Any?>>
    ): Any? {
        val block = l5.l_2(null, arrayFactory, transform, collector, flows)
        val scope = l5.n_2<Unit>(continuation, continuation.context)
        // COROUTINE_SUSPENDED is passed straight up so the caller suspends and resumes later
        // through the continuation; any other result means the block already finished, so Unit is
        // returned.
        val result = l.a_2.y(scope, scope, block)
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }

    /**
     * Escapes quotes, backslash and common control characters, copies printable ASCII 32..126 as
     * is, and writes any other byte as a backslash plus three octal digits; the masks keep only
     * the low eight bits, so 200 (or -56 signed) becomes \310.
     */
    fun escapeBytes(input: h_2): String {
        val sb = StringBuilder(input.size())
        for (i in 0 until input.size()) {
            val b = input.a(i).toInt()
            when (b) {
                34 -> sb.append("\\\"")
                39 -> sb.append("\\'")
                92 -> sb.append("\\\\")
                7 -> sb.append("\\a")
                8 -> sb.append("\\b")
                9 -> sb.append("\\t")
                10 -> sb.append("\\n")
                11 -> sb.append("\\v")
                12 -> sb.append("\\f")
                13 -> sb.append("\\r")
                else -> if (b in 32..126) {
                    sb.append(b.toChar())
                } else {
                    sb.append('\\').append((((b ushr 6) and 3) + 48).toChar()).append((((b ushr 3) and 7) + 48).toChar()).append(((b and 7) + 48).toChar())
                }
            }
        }
        return sb.toString()
    }

    fun signum(i: Int): Int {
        return if (i < 0) -1 else if (i > 0) 1 else 0
    }

    fun roundDoubleToInt(d: Double): Int {
        require(!d.isNaN()) { "Cannot round NaN value." }
        // Values beyond the Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE before the Long from
        // Math.round is narrowed; 3e9 gives Int.MAX_VALUE.
        return if (d <= Int.MAX_VALUE) (if (d >= Int.MIN_VALUE) Math.round(d).toInt() else Int.MIN_VALUE) else Int.MAX_VALUE
    }

    fun roundFloatToInt(f: Float): Int {
        require(!f.isNaN()) { "Cannot round NaN value." }
        return Math.round(f)
    }

    fun roundDoubleToLong(d: Double): Long {
        require(!d.isNaN()) { "Cannot round NaN value." }
        return Math.round(d)
    }
}
