/*
 * Models a transport operation's result as Submitted, or Failed carrying a reason.
 */
package dev.prototype.holdon.bench

/** Per-operation transport results. */
sealed interface SendResult {
    object Submitted : SendResult
    data class Failed(val reason: String) : SendResult
}
