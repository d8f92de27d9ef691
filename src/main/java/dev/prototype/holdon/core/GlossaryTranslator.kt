/*
 * The translator the app uses: it answers from a scenario's glossary, keyed by normalized text,
 * and reports Failed for text the glossary lacks.
 */
package dev.prototype.holdon.core

class GlossaryTranslator(private val glossary: Map<String, String>) : TextTranslator {
    override fun translate(text: String, onResult: (TranslationResult) -> Unit) {
        val en = glossary[JapaneseText.normalize(text)]
        onResult(if (en != null) TranslationResult.Ok(en) else TranslationResult.Failed(false, "no translation for $text"))
    }
}
