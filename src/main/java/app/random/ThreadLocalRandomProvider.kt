/*
 * Returns the current thread's ThreadLocalRandom, so each calling thread gets its own generator
 * without shared locking.
 */
package app.random

import app.util.RandomProvider
import java.util.concurrent.ThreadLocalRandom

/**
 * Android/JVM implementation using ThreadLocalRandom.
 */
class ThreadLocalRandomProvider : RandomProvider() {
    override fun createRandom(): java.util.Random {
        return ThreadLocalRandom.current()
    }
}
