/*
 * Declares the callback-style glasses operations the bench drives. Each operation reports its
 * result only through the callback it is given, never through a return value.
 */
package dev.prototype.holdon.bench

/**
 * The glasses seam used by the bench; a mock and a real implementation share it.
 */
interface GlassesBenchTransport {
    val kind: TransportKind

    /**
     * onSceneReady receives a success flag together with a message describing the outcome.
     */
    fun connect(onSceneReady: (ok: Boolean, msg: String) -> Unit)
    /** Camera-only authorization. */
    fun authorizeCameraOnly(onDone: (ok: Boolean, msg: String) -> Unit)
    fun showCalibrationCard(onResult: (SendResult) -> Unit)
    /** onBytes gets the snapshot bytes and an optional message. */
    fun takeSnapshot(onBytes: (ByteArray?, String?) -> Unit)
    fun sendHud(text: String, onResult: (SendResult) -> Unit)
    fun close()
}
