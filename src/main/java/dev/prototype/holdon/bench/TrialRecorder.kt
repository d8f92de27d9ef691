/*
 * Records trials one at a time. begin opens a trial, stamps TRIAL_START and makes it current.
 * mark, cancel and finish act only on that current open trial and count any other id as stale. Ids
 * are list positions plus one, so currentId 0 means no trial is open. stats summarises closed
 * COMPLETE trials per segment, and exportCsv writes every stage as milliseconds after TRIAL_START.
 */
package dev.prototype.holdon.bench

import dev.prototype.holdon.core.MonoClock
import java.util.Locale
import kotlin.math.ceil

class TrialRecorder(private val clock: MonoClock) {
    private val trials = ArrayList<Trial>()
    private var currentId = 0
    var staleDropped = 0
        private set

    fun begin(source: Source, warm: Boolean, condition: Condition): Int {
        // Starting a new trial cancels the open one, so at most one trial is ever open.
        if (currentId != 0) cancel(currentId, Outcome.CANCELLED)   // no interleaving
        val t = Trial(trials.size + 1, source, warm, condition)
        t.stamps[Stage.TRIAL_START] = clock.nowNs()
        trials.add(t)
        currentId = t.id
        return t.id
    }

    /** The trial a pipeline callback is allowed to touch; a stale id is dropped, never written. */
    fun openTrialId(): Int? = currentId.takeIf { it != 0 }

    private fun live(id: Int): Trial? {
        val t = trials.getOrNull(id - 1)
        // Only the current open trial is live. An id of 0 (index -1), an out-of-range id, a closed
        // trial or an older id all increment staleDropped.
        return if (t != null && t.open && id == currentId) t
        else { staleDropped++; null }    // late arrival after cancel: COUNTED, DROPPED
    }

    fun mark(id: Int, stage: Stage): Boolean = markAt(id, stage, clock.nowNs())
    fun markAt(id: Int, stage: Stage, ns: Long): Boolean {
        val t = live(id) ?: return false
        // A repeated mark for the same stage keeps the earlier timestamp and still returns true.
        t.stamps.putIfAbsent(stage, ns)      // the first stamp wins
        return true
    }

    fun cancel(id: Int, outcome: Outcome): Boolean {
        val t = live(id) ?: return false
        t.outcome = outcome
        t.open = false
        currentId = 0
        return true
    }
    fun finish(id: Int): Boolean {
        val t = live(id) ?: return false
        t.open = false
        currentId = 0
        return true
    }

    /** Sets OPTICAL_ONSET relative to the trial's HUD_SUBMIT stamp. */
    fun importOpticalOnsetMs(trialId: Int, msAfterHudSubmit: Double): Boolean {
        // Unlike mark, this skips live, so it also writes to closed trials and overwrites any
        // earlier OPTICAL_ONSET.
        val t = trials.getOrNull(trialId - 1) ?: return false
        val h = t.stamps[Stage.HUD_SUBMIT] ?: return false
        // Example: 12.5 ms after a HUD_SUBMIT of 1_000_000 ns stores 13_500_000 ns.
        t.stamps[Stage.OPTICAL_ONSET] = h + Math.round(msAfterHudSubmit * 1_000_000.0)
        return true
    }

    fun all(): List<Trial> = trials

    fun stats(source: Source, warm: Boolean): List<SegStats> {
        val ts = trials.filter { it.source == source && it.warm == warm }
        return Segment.values().map { seg ->
            val v = ArrayList<Double>(); var missing = 0
            for (t in ts) {
                val a = t.stamps[seg.from]; val b = t.stamps[seg.to]
                // Open, non-COMPLETE, partly stamped or negative-duration trials count as missing
                // rather than as samples.
                if (t.outcome != Outcome.COMPLETE || t.open || a == null || b == null || b < a) { missing++; continue }
                v.add((b - a) / 1_000_000.0)
            }
            v.sort()
            SegStats(seg, v.size, missing, v.percentile(50.0), v.percentile(95.0))
        }
    }
    /**
     * Nearest rank on the sorted list. With 20 values, p95 takes index ceil(19.0)-1 = 18 and p50
     * takes index 9.
     */
    private fun ArrayList<Double>.percentile(p: Double) =
        if (isEmpty()) null else this[ceil(p / 100.0 * size).toInt().coerceIn(1, size) - 1]

    /** Whether a segment has enough samples (n >= 30) for percentiles. */
    fun enoughForPercentiles(s: SegStats) = s.n >= 30

    fun exportCsv(): String = buildString {
        append("trial,source,warm,condition,outcome,cache_hit")
        Stage.values().forEach { append(',').append(it.name.lowercase()).append("_ms") }
        append('\n')
        for (t in trials) {
            // Each stage column is an offset from TRIAL_START, and a missing stamp leaves its
            // column empty.
            val base = t.stamps[Stage.TRIAL_START] ?: 0L
            append(t.id).append(',').append(t.source.name).append(',').append(t.warm)
                .append(',').append(t.condition.name).append(',')
                .append(if (t.open) "OPEN" else t.outcome.name).append(',').append(t.cacheHit)
            Stage.values().forEach {
                append(',')
                t.stamps[it]?.let { ts -> append("%.3f".format(Locale.ROOT, (ts - base) / 1_000_000.0)) }
            }
            append('\n')
        }
    }
}
