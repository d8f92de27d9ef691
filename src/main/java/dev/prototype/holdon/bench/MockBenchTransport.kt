/*
 * Implements the glasses transport with no device. Authorize, connect and calibration report
 * success at once. Snapshot and HUD sends go through run, which queues them in pending when
 * deferred is set, until flush is called.
 */
package dev.prototype.holdon.bench

class MockBenchTransport(private val deferred: Boolean = false) : GlassesBenchTransport {
    override val kind = TransportKind.MOCK
    val pending = ArrayList<() -> Unit>()
    /**
     * Holds each HUD text in the order its sendHud actually ran.
     */
    val sentHud = ArrayList<String>()

    private fun run(f: () -> Unit) { if (deferred) pending.add(f) else f() }
    /**
     * Copies and clears pending before running it, so a callback that queues more work waits for
     * the next flush.
     */
    fun flush() { val p = ArrayList(pending); pending.clear(); p.forEach { it() } }

    override fun authorizeCameraOnly(onDone: (Boolean, String) -> Unit) = onDone(true, "MOCK authorize")
    override fun connect(onSceneReady: (Boolean, String) -> Unit) = onSceneReady(true, "MOCK scene ready")
    override fun showCalibrationCard(onResult: (SendResult) -> Unit) = onResult(SendResult.Submitted)
    override fun takeSnapshot(onBytes: (ByteArray?, String?) -> Unit) = run { onBytes(ByteArray(0), null) }
    override fun sendHud(text: String, onResult: (SendResult) -> Unit) = run {
        sentHud.add(text); onResult(SendResult.Submitted)
    }
    override fun close() {}
}
