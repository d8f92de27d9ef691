/*
 * The bench's start screen. It creates the engine, the trial recorder, the glossary translator and
 * the transport, and offers authorize, connect, calibration card, one trial, the demo replay, stats
 * and CSV export. A trial stamps the Stage contract in order; a failure cancels it with its
 * Outcome. Every result and message is shown in the status text.
 */
package dev.prototype.holdon.bench

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import dev.prototype.holdon.R
import dev.prototype.holdon.core.BlockFrame
import dev.prototype.holdon.core.Fixtures
import dev.prototype.holdon.core.GlossaryTranslator
import dev.prototype.holdon.core.HoldOnEngine
import dev.prototype.holdon.core.ReplayPlayer
import dev.prototype.holdon.core.SystemMonoClock
import dev.prototype.holdon.core.TStatus
import dev.prototype.holdon.core.ViewportMapper
import java.io.File
import java.util.Locale

open class BenchActivity : Activity() {
    /** The glasses link; the mock one lets the bench run with no glasses. */
    protected open fun createTransport(): GlassesBenchTransport = MockBenchTransport()

    private val main = Handler(Looper.getMainLooper())
    private val scenario = Fixtures.demo()
    lateinit var engine: HoldOnEngine
        private set
    val recorder = TrialRecorder(SystemMonoClock)
    lateinit var transport: GlassesBenchTransport
        private set
    private lateinit var status: TextView
    private lateinit var hud: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bench)
        status = requireViewById(R.id.status)
        hud = requireViewById(R.id.hud)
        engine = HoldOnEngine(SystemMonoClock, GlossaryTranslator(scenario.glossary))
        engine.setViewport(scenario.srcW.toFloat(), scenario.srcH.toFloat())
        transport = createTransport()
        requireViewById<Button>(R.id.authorize).setOnClickListener { transport.authorizeCameraOnly { ok, msg -> show(ok, msg) } }
        requireViewById<Button>(R.id.connect).setOnClickListener { transport.connect { ok, msg -> show(ok, msg) } }
        requireViewById<Button>(R.id.calibration).setOnClickListener { transport.showCalibrationCard { show(it, "calibration card") } }
        requireViewById<Button>(R.id.trial).setOnClickListener { runTrial() }
        requireViewById<Button>(R.id.replay).setOnClickListener { replay() }
        requireViewById<Button>(R.id.stats).setOnClickListener { status.text = statsText() }
        requireViewById<Button>(R.id.export).setOnClickListener { export() }
    }

    override fun onDestroy() {
        transport.close()
        super.onDestroy()
    }

    private fun show(ok: Boolean, msg: String) { status.text = getString(if (ok) R.string.ok_message else R.string.failed_message, msg) }

    private fun show(r: SendResult, what: String) = when (r) {
        is SendResult.Submitted -> show(true, "$what submitted")
        is SendResult.Failed -> show(false, "$what: ${r.reason}")
    }

    private fun fail(id: Int, outcome: Outcome, msg: String) {
        recorder.cancel(id, outcome)
        show(false, "trial $id $outcome: $msg")
    }

    private fun runTrial() {
        val source = if (transport.kind == TransportKind.QUALERIX) Source.QUALERIX else Source.MOCK
        val warm = recorder.all().any { it.source == source }
        val id = recorder.begin(source, warm, Condition.UNSET)
        capture(id, engine.cacheHits)
    }

    /** Captures until the engine holds a lock: the reticle has to rest on the text for focusMs. */
    private fun capture(id: Int, hitsBefore: Int) {
        recorder.mark(id, Stage.CAPTURE_REQUEST)
        transport.takeSnapshot { bytes, err ->
            if (bytes == null) return@takeSnapshot fail(id, Outcome.ERROR, err ?: "no frame")
            if (!recorder.mark(id, Stage.FRAME_CALLBACK)) return@takeSnapshot
            // No OCR in this project: the fixture scene stands for the frame's detected blocks.
            if (!engine.onFrame(BlockFrame(engine.framesAccepted.toLong(), SystemMonoClock.nowNs(), engine.epoch, Fixtures.scene(0f, 0f)))) {
                return@takeSnapshot fail(id, Outcome.STALE, "frame dropped")
            }
            recorder.mark(id, Stage.OCR_END)
            if (!engine.hasLock()) { main.post { capture(id, hitsBefore) }; return@takeSnapshot }
            recorder.mark(id, Stage.LOCK_END)
            afterLock(id, hitsBefore)
        }
    }

    private fun afterLock(id: Int, hitsBefore: Int) {
        recorder.mark(id, Stage.XLATE_REQUEST)
        val state = engine.hud()
        val lock = state.lock ?: return fail(id, Outcome.STALE, "lock lost")
        if (lock.status != TStatus.READY) return fail(id, Outcome.ERROR, "translation ${lock.status}: ${lock.error}")
        recorder.mark(id, Stage.XLATE_END)
        recorder.all()[id - 1].cacheHit = engine.cacheHits > hitsBefore
        val mapper = ViewportMapper.forImage(scenario.srcW, scenario.srcH, 0, null, hud.width.toFloat().coerceAtLeast(1f), hud.height.toFloat().coerceAtLeast(1f), false)
        val box = mapper.mapRect(lock.box)
        hud.text = String.format(Locale.ROOT, "%s → %s [%.0f,%.0f,%.0f,%.0f]", lock.sourceText, lock.english, box.left, box.top, box.right, box.bottom)
        engine.onRendered(state)
        recorder.mark(id, Stage.PHONE_SCREEN_DRAWN)
        recorder.mark(id, Stage.HUD_SUBMIT)
        transport.sendHud(lock.english!!) { r ->
            when (r) {
                is SendResult.Submitted -> if (recorder.mark(id, Stage.SDK_CALL_RESULT) && recorder.finish(id)) show(true, "trial $id complete: ${lock.english}")
                is SendResult.Failed -> fail(id, Outcome.ERROR, r.reason)
            }
        }
    }

    private fun replay() {
        val r = ReplayPlayer(scenario).play()
        val locks = r.locks.joinToString { "${it.sourceText}=${it.english}" }
        show(true, "replay ${scenario.name}: locks $locks; dropped epoch ${r.droppedWrongEpoch}, order ${r.droppedOutOfOrder}; pinned ${r.pinnedFromMs}–${r.pinnedToMs} ms")
    }

    private fun statsText(): String = buildString {
        for (source in Source.values()) for (warm in listOf(false, true)) {
            val rows = recorder.stats(source, warm).filter { it.n > 0 }
            if (rows.isEmpty()) continue
            append(source).append(if (warm) " warm" else " cold").append('\n')
            for (s in rows) {
                append(String.format(Locale.ROOT, "  %s n=%d p50=%.1f p95=%.1f", s.segment, s.n, s.p50Ms, s.p95Ms))
                if (!recorder.enoughForPercentiles(s)) append(" (n<30)")
                append('\n')
            }
        }
        if (isEmpty()) append(getString(R.string.no_trials))
    }

    private fun export() {
        val file = File(getExternalFilesDir(null) ?: filesDir, "trials.csv")
        file.writeText(recorder.exportCsv())
        show(true, "exported ${recorder.all().size} trials to ${file.path}")
    }
}
