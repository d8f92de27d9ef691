/*
 * Holds a translation outcome: English text, or a failure message with a missing-model flag.
 */
package dev.prototype.holdon.core

sealed interface TranslationResult {
    data class Ok(val english: String) : TranslationResult
    data class Failed(val modelMissing: Boolean, val message: String) : TranslationResult
}
