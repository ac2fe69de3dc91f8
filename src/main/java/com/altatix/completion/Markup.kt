package com.altatix.completion

import org.eclipse.lsp4j.MarkedString
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** LSP MarkupContent / MarkedString flattened to plain markdown. */
object Markup {
    /** A documentation string or MarkupContent's raw value, or null when blank/absent. */
    fun of(documentation: Either<String, MarkupContent>?): String? {
        val raw = when {
            documentation == null -> null
            documentation.isLeft -> documentation.left
            else -> documentation.right?.value
        }
        // Whitespace-only documentation is treated the same as absent documentation.
        return raw?.takeIf { it.isNotBlank() }
    }

    /**
     * Flattens hover contents to a markdown string: a bare MarkupContent's value, or the
     * plain strings and fenced MarkedStrings joined by blank lines. Null when there is no
     * non-blank content.
     */
    fun ofHover(contents: Either<List<Either<String, MarkedString>>, MarkupContent>?): String? {
        val text = when {
            contents == null -> null
            contents.isRight -> contents.right?.value
            else -> contents.left.orEmpty().mapNotNull { part ->
                if (part.isLeft) part.left
                else part.right?.let { ms -> code(ms.value.orEmpty(), ms.language.orEmpty()) }
            }.filter { it.isNotBlank() }.joinToString("\n\n")
        }
        // An empty part list joins to an empty string, and a whitespace-only MarkupContent value
        // is not filtered above; both become null here.
        return text?.takeIf { it.isNotBlank() }
    }

    /** Wraps [text] in a fenced code block tagged with [language]. */
    fun code(text: String, language: String): String {
        // Fence length follows CommonMark: more backticks than any backtick run in
        // the code, so embedded ``` fences can't close the block early.
        val ticks = "`".repeat(maxOf(3, (Regex("`+").findAll(text).maxOfOrNull { it.value.length } ?: 0) + 1))
        // For text containing ``` the longest run is 3, so the fence is four backticks; text with
        // no backticks gets the minimum of three.
        return "$ticks$language\n$text\n$ticks"
    }
}
