/*
 * Holds one segment's sample count, skipped trials and millisecond percentiles, null when empty.
 */
package dev.prototype.holdon.bench

data class SegStats(
    val segment: Segment,
    val n: Int,
    val missing: Int,
    val p50Ms: Double?,
    val p95Ms: Double?,
)
