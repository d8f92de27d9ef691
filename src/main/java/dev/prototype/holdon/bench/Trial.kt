/*
 * Carries one trial's mutable state; TrialRecorder fills stamps, clears open and sets outcome.
 */
package dev.prototype.holdon.bench

/** One measured trial: its stage timestamps and how it ended. */
class Trial(val id: Int, val source: Source, val warm: Boolean, val condition: Condition) {
    var cacheHit = false
    val stamps = LinkedHashMap<Stage, Long>()
    var outcome = Outcome.COMPLETE
    var open = true
}
