/*
 * Supplies monotonic time in nanoseconds from System.nanoTime, as MonoClock requires.
 */
package dev.prototype.holdon.core

/** Real clock backed by System.nanoTime. */
object SystemMonoClock : MonoClock {
    override fun nowNs(): Long = System.nanoTime()
}
