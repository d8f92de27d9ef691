/*
 * Tests TrialRecorder against a clock whose time the test sets directly, so begin times and
 * offsets are exact. The first test covers which trial id accepts stamps, how rejected marks are
 * counted, and how a closed trial takes an optical onset. The second records four trials with
 * different endings and checks which ones stats and the CSV count.
 */
package dev.prototype.holdon.bench

import dev.prototype.holdon.core.MonoClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which trial may take stamps, and what stats and the CSV make of closed trials. */
class TrialRecorderTest {
    /**
     * nowNs returns whatever the test last put in ns; it starts at 0.
     */
    private val clock = object : MonoClock {
        var ns = 0L
        override fun nowNs() = ns
    }
    private val rec = TrialRecorder(clock)

    @Test
    fun onlyTheOpenTrialTakesStampsAndTheFirstStampWins() {
        val first = rec.begin(Source.MOCK, false, Condition.UNSET)
        val second = rec.begin(Source.MOCK, false, Condition.UNSET)
        // Beginning a second trial while the first is open closes the first as CANCELLED.
        assertEquals(Outcome.CANCELLED, rec.all()[0].outcome)
        assertFalse(rec.mark(first, Stage.HUD_SUBMIT))
        assertFalse(rec.mark(0, Stage.HUD_SUBMIT))
        // Both rejected marks are counted: the cancelled trial's id and the unknown id 0.
        assertEquals(2, rec.staleDropped)
        assertTrue(rec.markAt(second, Stage.HUD_SUBMIT, 5_000_000))
        assertTrue(rec.markAt(second, Stage.HUD_SUBMIT, 9_000_000))
        assertEquals(5_000_000L, rec.all()[1].stamps[Stage.HUD_SUBMIT])
        assertTrue(rec.finish(second))
        assertNull(rec.openTrialId())
        assertFalse(rec.finish(second))

        assertTrue(rec.importOpticalOnsetMs(second, 12.5))
        // 17.5 ms is the HUD_SUBMIT stamp (5 ms) plus the imported 12.5 ms.
        assertEquals(17_500_000L, rec.all()[1].stamps[Stage.OPTICAL_ONSET])
        assertFalse(rec.importOpticalOnsetMs(first, 1.0))
    }

    @Test
    fun statsCountOnlyClosedCompleteTrialsAndTheCsvGivesOffsetsFromStart() {
        // Trial i begins at i seconds and takes HUD_SUBMIT i × 10 ms later; trials 1 and 2 finish,
        // 3 is cancelled as ERROR, and 4 stays open.
        for (i in 1..4) {
            clock.ns = 1_000_000_000L * i
            val id = rec.begin(Source.MOCK, false, Condition.UNSET)
            rec.markAt(id, Stage.HUD_SUBMIT, clock.ns + i * 10_000_000L)
            when (i) {
                3 -> rec.cancel(id, Outcome.ERROR)
                4 -> Unit
                else -> rec.finish(id)
            }
        }
        val stats = rec.stats(Source.MOCK, false).associateBy { it.segment }
        // The two finished trials give the 10 ms and 20 ms values; trials 3 and 4 are counted as
        // missing.
        assertEquals(SegStats(Segment.TRIGGER_TO_HUD, 2, 2, 10.0, 20.0), stats[Segment.TRIGGER_TO_HUD])
        assertEquals(SegStats(Segment.XLATE, 0, 4, null, null), stats[Segment.XLATE])
        // No trial was begun with true, so that set holds no samples and none missing.
        assertEquals(0, rec.stats(Source.MOCK, true).sumOf { it.n + it.missing })

        val csv = rec.exportCsv().lines()
        // Times in a row are milliseconds from the trial's start with three decimals: 0.000 for
        // the start and 10.000 for HUD_SUBMIT.
        assertEquals("1,MOCK,false,UNSET,COMPLETE,false,0.000,,,,,,,,,10.000,,", csv[1])
        assertTrue(csv[3].contains(",ERROR,"))
        assertTrue(csv[4].contains(",OPEN,"))
    }
}
