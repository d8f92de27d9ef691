/*
 * Takes text and reports the English result through a callback rather than a return value.
 */
package dev.prototype.holdon.core

/** Translates text to English. */
interface TextTranslator {
    fun translate(text: String, onResult: (TranslationResult) -> Unit)
}
