/*
 * A snapshot of the held lock as the HUD renders it: its box, source text, English and status.
 */
package dev.prototype.holdon.core

data class LockView(
    val token: Long,
    val box: FRect,
    val boxVisible: Boolean,
    val sourceText: String,
    val english: String?,
    val status: TStatus,
    val error: String?,
    val pinned: Boolean,
    val frameId: Long,
    val frameNs: Long,
)
