/*
 * Lists how a Trial ended; only COMPLETE trials feed segment statistics.
 */
package dev.prototype.holdon.bench

enum class Outcome {
    COMPLETE, CANCELLED, STALE, ERROR,
}
