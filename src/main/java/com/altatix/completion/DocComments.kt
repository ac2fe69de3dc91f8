package com.altatix.completion

/**
 * The doc comment on the lines just above a definition, given the language's line-comment
 * prefixes: a `/* */` block above the definition, or a run of line comments. Annotation and
 * attribute lines (`@...`, `#[...`) in between are skipped.
 */
object DocComments {
  fun above(
    lines: List<String>,
    lineComments: List<String>,
  ): String? {
    // The last line is the definition itself, so the search starts just above it; with a single
    // line there is no comment.
    var at = lines.size - 2
    while (at >= 0 && (lines[at].trim().let { it.startsWith("@") || it.startsWith("#[") })) at--
    if (at < 0) return null
    val last = lines[at].trim()
    val text =
      if (last.endsWith("*/")) {
        var start = at
        while (start >= 0 && "/*" !in lines[start]) start--
        if (start < 0) {
          null
        } else {
          lines
            .subList(start, at + 1)
            .joinToString("\n")
            .substringAfter("/*")
            .substringBeforeLast("*/")
            .lineSequence()
            .map { it.trim().removePrefix("*").removePrefix("*").removePrefix(" ") }
            .joinToString("\n")
        }
      } else if (lineComments.any { last.startsWith(it) }) {
        var start = at
        while (start > 0 && lineComments.any { lines[start - 1].trim().startsWith(it) }) start--
        lines.subList(start, at + 1).joinToString("\n") { line ->
          val trimmed = line.trim()
          // The first matching prefix wins, so with `//` listed before `///` the third slash stays
          // in the text.
          val prefix = lineComments.first { trimmed.startsWith(it) }
          trimmed.removePrefix(prefix).removePrefix(" ")
        }
      } else {
        null
      }
    return text?.trim('\n', ' ')?.ifBlank { null }
  }
}
