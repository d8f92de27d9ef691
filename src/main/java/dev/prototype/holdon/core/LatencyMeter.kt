/*
 * Collects latency samples by name and summarises each name as Stats in milliseconds.
 */
package dev.prototype.holdon.core

import kotlin.math.ceil

class LatencyMeter {
    private val samples = LinkedHashMap<String, MutableList<Long>>()

    @Synchronized
    fun record(name: String, ns: Long) {
        samples.getOrPut(name) { mutableListOf() }.add(ns)
    }

    /** Nearest-rank percentiles of the samples recorded under [name], or null when there are none. */
    @Synchronized
    fun stats(name: String): Stats? {
        val sorted = samples[name]?.sorted() ?: return null
        fun pct(p: Double) = sorted[(ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)] / 1e6
        return Stats(sorted.size, pct(0.50), pct(0.95), sorted.last() / 1e6)
    }

    @Synchronized
    fun names(): List<String> = samples.keys.toList()
}
