/*
 * Drives BenchActivity and QualerixBenchActivity under Robolectric, pressing each control as a
 * user would and reading the status text after each press. press clicks a view, lets the main
 * looper run what the click posted, and returns the status line. clickThrough is shared by both
 * tests, and its order matters: authorize before connect, a trial before replay and stats, and
 * export last so the file holds the finished trial. The Qualerix test also expects connect to fail
 * until authorize has run.
 */
package dev.prototype.holdon.bench

import android.os.Looper
import android.widget.TextView
import dev.prototype.holdon.R
import dev.prototype.holdon.rokidbench.QualerixBenchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts each activity as a user would and presses every control once, in order. */
@RunWith(RobolectricTestRunner::class)
class BenchActivityTest {
    private fun BenchActivity.press(id: Int): String {
        requireViewById<TextView>(id).performClick()
        // Runs the main-looper tasks that fall due within two seconds of looper time, so posted
        // callbacks have updated the status before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return requireViewById<TextView>(R.id.status).text.toString()
    }

    private fun clickThrough(activity: BenchActivity, source: String) = with(activity) {
        assertTrue(press(R.id.authorize).startsWith("OK"))
        assertTrue(press(R.id.connect).startsWith("OK"))
        assertEquals("OK: calibration card submitted", press(R.id.calibration))
        assertEquals("OK: trial 1 complete: Open for business", press(R.id.trial))
        assertTrue(requireViewById<TextView>(R.id.hud).text.startsWith("営業中 → Open for business"))
        val trial = recorder.all().single()
        // List equality checks order too, so the stamp keys must follow the Stage declaration
        // order, with OUTLINE_SUBMIT and OPTICAL_ONSET left out.
        assertEquals(Stage.values().toList() - Stage.OUTLINE_SUBMIT - Stage.OPTICAL_ONSET, trial.stamps.keys.toList())
        assertTrue(press(R.id.replay).contains("locks 営業中=Open for business"))
        // The stats line starts with the source name passed in, "MOCK" or "QUALERIX".
        assertTrue(press(R.id.stats).startsWith("$source cold"))
        press(R.id.export)
        // Reads the external files dir, or filesDir where that is null; two lines means the header
        // row plus the one trial.
        val csv = File(getExternalFilesDir(null) ?: filesDir, "trials.csv").readLines()
        assertEquals(2, csv.size)
    }

    @Test
    fun benchRunsEveryControlWithTheMockTransport() {
        clickThrough(Robolectric.buildActivity(BenchActivity::class.java).setup().get(), "MOCK")
    }

    @Test
    fun qualerixBenchRunsOnTheSessionSdkAndRefusesConnectBeforeAuthorize() {
        val activity = Robolectric.buildActivity(QualerixBenchActivity::class.java).setup().get()
        assertEquals("Failed: not authorized", activity.press(R.id.connect))
        clickThrough(activity, "QUALERIX")
    }
}
