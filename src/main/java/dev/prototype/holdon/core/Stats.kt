/*
 * Holds a sample count with its p50, p95 and maximum timings in milliseconds.
 */
package dev.prototype.holdon.core

data class Stats(val count: Int, val p50Ms: Double, val p95Ms: Double, val maxMs: Double)
