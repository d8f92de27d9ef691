/*
 * A monotonic time source in nanoseconds, so the engine and the recorder can run on a real or a
 * replayed clock.
 */
package dev.prototype.holdon.core

interface MonoClock {
    fun nowNs(): Long
}
