/*
 * Bridges the Qualerix CXR session SDK to the bench transport interface. Callers first authorize
 * camera access to get a token, then connect to open a custom-view session, and only after the
 * session reports started can they take snapshots or push HUD text. An integer generation,
 * captured as `g` when each request is made, decides whether a later callback still belongs to the
 * live connect. One atomic slot holds the single outstanding capture. `close` and `abandonSession`
 * both reset session state, but only `close` drops the token, so only after `close` must
 * authorization run again.
 */
package dev.prototype.holdon.rokidbench

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.qualerix.cxr.session.CloseReason
import com.qualerix.cxr.session.CxrSession
import com.qualerix.cxr.session.CxrSessionManager
import com.qualerix.cxr.session.GlassPermission
import com.qualerix.cxr.session.IImageCallback
import com.qualerix.cxr.session.ISessionLifecycleCbk
import com.qualerix.cxr.session.PausedReason
import com.qualerix.cxr.session.SessionConfig
import com.qualerix.cxr.session.SessionErrorCode
import com.qualerix.cxr.session.SessionResult
import com.qualerix.cxr.session.SessionType
import com.qualerix.cxr.session.TerminatingReason
import dev.prototype.holdon.bench.CustomViewJson
import dev.prototype.holdon.bench.GlassesBenchTransport
import dev.prototype.holdon.bench.SendResult
import dev.prototype.holdon.bench.TransportKind
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Wraps `CxrSessionManager` as a [GlassesBenchTransport]. Only normalized results cross to `bench/`; raw image bytes are never logged.
 *
 * Lifecycle hygiene: every connect bumps a generation (`gen`). Every SDK callback checks the current `gen` before use, so a stale callback after close/reconnect can neither deliver a stale result nor stomp a new connect. At most one `Capture` is in flight; an overlapping `takeSnapshot` is rejected, and the 15s timeout, the SDK image callback and the takePhoto rejection race through `pending.compareAndSet`, so only one of them completes a capture.
 *
 * The gen gate plus the `pending.compareAndSet` are the stale-callback invariant; the timeout and rejection branches `abandonSession()` so a reconnect is required afterwards.
 */
class CxrBenchTransport(activity: Activity) : GlassesBenchTransport {
    override val kind = TransportKind.QUALERIX

    /**
     * Held weakly so the transport does not keep a finished activity alive; once it is collected,
     * authorization fails at once with "activity gone".
     */
    private val activityRef = WeakReference(activity)
    private val manager = CxrSessionManager.getInstance(activity.applicationContext)
    /**
     * Used only to schedule the 15-second capture timeout on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Starts at 0 and is incremented by connect, abandonSession and close.
     */
    private val gen = AtomicInteger(0)
    /** A capture in flight: its connect generation + the callback waiting for its bytes. Single occupancy IS the overlap guard. */
    private class Capture(val gen: Int, val cb: (ByteArray?, String?) -> Unit)
    private val pending = AtomicReference<Capture?>(null)

    private var session: CxrSession? = null
    /**
     * Set only by a successful authorization and cleared only by close, so a reconnect after
     * abandonSession reuses it.
     */
    private var token: String? = null
    /**
     * Written from SDK lifecycle callbacks and read by takeSnapshot and sendHud; only
     * onSessionStarted sets it true.
     */
    @Volatile private var sceneReady = false

    // Current connect's readiness callback. Replaced on every connect; reported at most once, dropped on teardown.
    private var onReady: ((Boolean, String) -> Unit)? = null

    override fun authorizeCameraOnly(onDone: (Boolean, String) -> Unit) {
        val activity = activityRef.get() ?: return onDone(false, "activity gone")
        val g = gen.get()
        // If a connect or close bumps gen while the prompt is open, the result is dropped and
        // onDone is never called.
        manager.requestAuthorization(activity, listOf(GlassPermission.CAMERA)) { r ->
            if (g != gen.get()) return@requestAuthorization
            if (r.isSuccess) { token = r.token; onDone(true, "camera authorized") }
            else onDone(false, "authorization failed, code=${r.errorCode}")
        }
    }

    override fun connect(onSceneReady: (Boolean, String) -> Unit) {
        // Without a token nothing is torn down; the previous session, if any, stays as it is.
        val t = token ?: return onSceneReady(false, "not authorized")
        val g = gen.incrementAndGet() // invalidate the previous connect's callbacks first
        sceneReady = false
        // Closed after the gen bump, so this old session's onSessionClosed sees a stale gen and
        // cannot clear sceneReady for the new connect.
        session?.close()
        pending.set(null) // drop any capture from a superseded connect (its gen is now stale anyway)
        onReady = onSceneReady

        // The calibration card is the session's initial custom-view content.
        val s = manager.create(SessionConfig(sessionType = SessionType.CUSTOM_VIEW, customViewContent = CustomViewJson.calibrationCard()))
        session = s
        s.addImageCallback(object : IImageCallback {
            override fun onImageReceived(data: ByteArray) {
                if (g != gen.get()) return
                val c = pending.get() ?: return
                // Both gens are checked: a capture taken under gen 3 is never completed by an
                // image arriving from gen 4's session.
                if (c.gen != g) return
                if (pending.compareAndSet(c, null)) c.cb(data, null) // exactly one completion
            }
            override fun onImageError(errorCode: SessionErrorCode, v1ErrorCode: Int, v1ErrorMessage: String?) {
                if (g != gen.get()) return
                val c = pending.get() ?: return
                if (c.gen != g) return
                if (pending.compareAndSet(c, null)) c.cb(null, "image error $errorCode") // fails the in-flight capture exactly once
            }
        })
        s.addLifecycleCallback(object : ISessionLifecycleCbk {
            override fun onConnectResult(success: Boolean, errorCode: SessionErrorCode) {
                if (g != gen.get()) return
                // A successful connect reports nothing here; readiness is reported only from
                // onSessionStarted.
                if (!success) report(false, "connect failed: $errorCode")
            }
            override fun onSessionStarted() { if (g == gen.get()) { sceneReady = true; report(true, "scene ready (onSessionStarted)") } }
            override fun onSessionPaused(reason: PausedReason) { if (g == gen.get()) sceneReady = false }
            // Resume does not set sceneReady back, so after a pause snapshots and HUD sends stay
            // refused until a new start.
            override fun onSessionResumed() {}
            override fun onSessionTerminating(reason: TerminatingReason, ms: Long) { if (g == gen.get()) sceneReady = false }
            override fun onSessionClosed(reason: CloseReason) { if (g == gen.get()) sceneReady = false }
        })
        // Asynchronous: success or failure reaches onSceneReady only through the lifecycle
        // callbacks above.
        s.connect(t)
    }

    /** One-shot: report + clear. A second caller is a no-op. */
    private fun report(ok: Boolean, d: String) { onReady?.let { onReady = null; it(ok, d) } }

    /**
     * Goes through sendHud, so this sends an update whose body carries that literal text.
     */
    override fun showCalibrationCard(onResult: (SendResult) -> Unit) = sendHud("calibration card shown", onResult)

    override fun takeSnapshot(onBytes: (ByteArray?, String?) -> Unit) {
        val s = session
        if (s == null || !sceneReady) return onBytes(null, "scene not ready")
        // Exactly one capture in flight (single-occupancy CAS); reject overlap. The SAME gen guards the callbacks, the CAS, and the timeout release.
        val g = gen.get()
        val capture = Capture(g, onBytes)
        if (!pending.compareAndSet(null, capture)) return onBytes(null, "capture already in flight")
        // If no image callback arrives in time, give up on the capture and tear the session down.
        main.postDelayed({
            // This also runs after a capture that already finished, but the compareAndSet then
            // fails and it does nothing. For example, bytes arrive at 2s, so at 15s the slot no
            // longer holds this capture object.
            if (g == gen.get() && pending.compareAndSet(capture, null)) {
                abandonSession()
                onBytes(null, "timeout; session closed, reconnect required")
            }
        }, 15_000)
        // Only the request is checked here; the bytes arrive later through onImageReceived.
        if (!ok(s.takePhoto(1280, 960, 80))) {
            if (g == gen.get() && pending.compareAndSet(capture, null)) {
                abandonSession()
                onBytes(null, "takePhoto rejected; session closed, reconnect required")
            }
        }
    }

    override fun sendHud(text: String, onResult: (SendResult) -> Unit) {
        val s = session
        if (s == null || !sceneReady) return onResult(SendResult.Failed("scene not ready"))
        // Submitted means only that the SDK accepted customViewUpdate; no confirmation that the
        // text was displayed is awaited.
        onResult(if (ok(s.customViewUpdate(CustomViewJson.updateBody(text)))) SendResult.Submitted else SendResult.Failed("customViewUpdate rejected"))
    }

    /** Tear the session down inside a capture path: bump gen (stale), drop pending, close the handle. The caller already consumed `pending` if holding the capture. */
    private fun abandonSession() { gen.incrementAndGet(); sceneReady = false; pending.set(null); onReady = null; session?.close(); session = null }

    /**
     * Any pending connect callback is discarded uncalled, and the token is cleared, so
     * authorization is needed before the next connect.
     */
    override fun close() { gen.incrementAndGet(); sceneReady = false; pending.set(null); onReady = null; session?.close(); session = null; token = null }

    private fun ok(r: SessionResult<Unit>): Boolean = r.isSuccess
}
