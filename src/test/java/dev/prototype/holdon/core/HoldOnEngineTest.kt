/*
 * Drives HoldOnEngine with a clock the test sets and a translator that queues each request until
 * deliver() runs it. This lets the tests choose when a translation arrives relative to frames,
 * resets and model readiness. frame() moves the clock to the given millisecond and submits a frame
 * with an increasing id, the engine's current epoch and a capture time equal to that millisecond
 * unless told otherwise. The first test plays the demo fixture through ReplayPlayer. The others
 * check when a lock appears and is released, how pinning survives misses and viewport changes, and
 * the drop and stale-translation counters.
 */
package dev.prototype.holdon.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The demo replay through the engine, then the engine's lock, frame and translation rules. */
class HoldOnEngineTest {
    private val clock = object : MonoClock {
        var ns = 0L
        override fun nowNs() = ns
    }
    private val pending = ArrayList<() -> Unit>()
    /**
     * Tests swap this to change what later translations return; by default the text is echoed with
     * an "en:" prefix.
     */
    private var answer: (String) -> TranslationResult = { TranslationResult.Ok("en:$it") }
    private val engine = HoldOnEngine(clock, object : TextTranslator {
        override fun translate(text: String, onResult: (TranslationResult) -> Unit) {
            // Queued rather than answered at once, so the lock can be seen as PENDING before
            // deliver().
            pending += { onResult(answer(text)) }
        }
    }).apply { setViewport(960f, 1280f) }
    private var frameId = 0L

    /**
     * Blocks default to the standard scene at no offset, and the epoch defaults to the engine's
     * current one, so only the arguments a test names can make a frame stale.
     */
    private fun frame(ms: Long, blocks: List<DetectedBlock> = Fixtures.scene(0f, 0f), epoch: Int = engine.epoch, captureMs: Long = ms): Boolean {
        clock.ns = ms * 1_000_000
        return engine.onFrame(BlockFrame(frameId++, captureMs * 1_000_000, epoch, blocks))
    }

    /**
     * pending is copied and cleared before the callbacks run, so a translation requested during
     * delivery stays queued for the next call.
     */
    private fun deliver() = pending.toList().also { pending.clear() }.forEach { it() }

    @Test
    fun demoReplayLocksTheSignPinsItAndDropsBothInjectedFrames() {
        val report = ReplayPlayer(Fixtures.demo()).play()
        assertEquals("Open for business", report.locks.first { it.sourceText == Fixtures.A }.english)
        assertEquals(1, report.droppedWrongEpoch)
        assertEquals(1, report.droppedOutOfOrder)
        assertEquals(2800L, report.pinnedFromMs)
        assertEquals(3800L, report.pinnedToMs)
        assertNotNull(report.meter.stats("select_to_english"))
    }

    @Test
    fun heldTextLocksAfterFocusAndAnUnpinnedLockIsReleasedWhenMissed() {
        // After 0 and 200 ms of the same text there is only the hint; at 300 ms a lock appears,
        // still waiting for its translation.
        frame(0); frame(200)
        assertNull(engine.hud().lock)
        assertEquals("Hold…", engine.hud().hint)
        frame(300)
        assertEquals(TStatus.PENDING, engine.hud().lock!!.status)
        deliver()
        val hud = engine.hud()
        assertEquals("en:" + JapaneseText.normalize(Fixtures.A), hud.lock!!.english)
        // The same HUD is rendered twice, but each latency metric expects one sample.
        engine.onRendered(hud)
        engine.onRendered(hud)
        assertEquals(1, engine.meter.stats("select_to_english")!!.count)
        assertEquals(1, engine.meter.stats("frame_to_box")!!.count)

        // The lock was last seen at 300 ms: at 900 ms it is kept but hidden from the HUD, and at
        // 1900 ms it is released.
        frame(900, emptyList())
        assertTrue(engine.hasLock())
        assertNull(engine.hud().lock)
        frame(1900, emptyList())
        assertFalse(engine.hasLock())
    }

    @Test
    fun aPinnedLockSurvivesANewViewportAndLongMissesAndIsReacquiredAnywhere() {
        frame(0); frame(300)
        assertTrue(engine.togglePin())
        // A pinned lock is kept across a viewport change, with its box hidden until the text is
        // seen again.
        engine.setViewport(1280f, 960f)
        val kept = engine.hud().lock!!
        assertTrue(kept.pinned)
        assertFalse(kept.boxVisible)
        frame(3000, emptyList())
        assertTrue(engine.hasLock())
        // The scene moved by (-300, 500) is still taken as the pinned text, and its box shows
        // again.
        frame(3100, Fixtures.scene(-300f, 500f))
        assertTrue(engine.hud().lock!!.boxVisible)

        assertFalse(engine.togglePin())
        // Once unpinned, the lock is dropped by the next viewport change.
        engine.setViewport(960f, 1280f)
        assertFalse(engine.hasLock())
    }

    @Test
    fun staleFramesAreDroppedAndResultsFromBeforeAResetIgnored() {
        assertFalse(frame(0, epoch = engine.epoch - 1))
        assertTrue(frame(100))
        // The capture time equals the previous frame's 100 ms, and equal counts as out of order.
        assertFalse(frame(150, captureMs = 100))
        assertEquals(1, engine.droppedWrongEpoch)
        assertEquals(1, engine.droppedOutOfOrder)
        // The translation queued before reset is delivered after it and counted as ignored.
        engine.reset()
        deliver()
        assertEquals(1, engine.ignoredStaleTranslations)

        // A failure flagged true shows as MODEL_MISSING; onModelReady then asks again, and that
        // translation fills the lock.
        answer = { TranslationResult.Failed(true, "no model") }
        frame(200); frame(500); deliver()
        assertEquals(TStatus.MODEL_MISSING, engine.hud().lock!!.status)
        answer = { TranslationResult.Ok("ok") }
        engine.onModelReady(); deliver()
        assertEquals("ok", engine.hud().lock!!.english)
    }
}
