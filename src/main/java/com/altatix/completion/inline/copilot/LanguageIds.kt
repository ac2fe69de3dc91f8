/*
 * Picks the LSP language id for a file from its extension, using a small table of ids that differ
 * and otherwise the completion language's own id.
 */
package com.altatix.completion.inline.copilot

import com.altatix.completion.language.CompletionLanguages

/** The LSP language id Copilot is told for a file. */
object LanguageIds {
    /** Where LSP's id is not the completion language's own. */
    private val byExtension = mapOf(
        "tsx" to "typescriptreact",
        "jsx" to "javascriptreact",
        "c" to "c",
        "h" to "c",
    )

    /**
     * Takes the text after the last dot of the file name, lowercased, so `src/App.TSX` gives
     * "typescriptreact". A name with no dot gives "" and falls through to CompletionLanguages.
     */
    fun of(path: String): String =
        byExtension[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]
            ?: CompletionLanguages.of(path).id
}
