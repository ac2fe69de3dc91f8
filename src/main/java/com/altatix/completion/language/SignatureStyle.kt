package com.altatix.completion.language

/**
 * How one line of text reads as a call signature.
 *
 * The parameter span is the pair of parens from the name to its matching close paren, found by
 * depth counting; a `>` preceded by `-` or `=` is an arrow and never closes a `<`.
 */
enum class SignatureStyle {
  /** A Method in parentheses, declared type after `:` or `->`, body after `{` or `=`. */
  RESULT_AFTER,

  /** The declared type follows the parameters directly, with no `:` or `->` before it. */
  RESULT_BARE,

  /** The return type leads the line: ` name (` in the text before the name. */
  RESULT_BEFORE;

  /** The parameter span, parens included; null when [signature] has no parameter list. */
  fun parameters(signature: String, name: String): String? =
      span(signature, name)?.let { (open, close) -> signature.substring(open, close + 1) }

  /**
   * The declared result type, null when the text carries none. RESULT_BEFORE strips leading
   * annotations and modifiers off the prefix: `@Column(name = "id") public  long` is `long`.
   */
  fun result(signature: String, name: String): String? {
    val span = span(signature, name)
    val raw: String? =
        when (this) {
          RESULT_BEFORE -> {
            // Take the last occurrence of name at or before the open paren, so an earlier match
            // inside the type does not win; with no parameter list, use the first occurrence.
            val start = span?.let { signature.lastIndexOf(name, it.first) } ?: signature.indexOf(name)
            // A name at index 0 leaves no prefix to hold a type, and -1 means the name is absent.
            if (start <= 0) null else declared(signature.substring(0, start))
          }
          RESULT_BARE -> span?.let { signature.substring(it.second + 1).trim() }
          RESULT_AFTER ->
              span
                  ?.let { signature.substring(it.second + 1).trim() }
                  ?.takeIf { it.startsWith(":") || it.startsWith("->") }
                  ?.removePrefix(":")
                  ?.removePrefix("->")
        }
    // Text after the parameters ends where the body or a trailing clause starts
    val text =
        if (this == RESULT_BEFORE) raw
        else raw?.let { BODY.find(it)?.let { body -> it.substring(0, body.range.first) } ?: it }
    // Strip punctuation left at the edges; an empty result becomes null.
    return text?.trim()?.trimEnd(':', '=', ',')?.trim()?.ifEmpty { null }
  }

  /**
   * Strips leading `<...>` type parameters, annotations with their arguments and MODIFIERS until
   * another word appears; an unbalanced `<` or `(` stops it with the text as it is.
   */
  private fun declared(before: String): String {
    var rest = before.trim()
    while (rest.isNotEmpty()) {
      val word = rest.takeWhile { !it.isWhitespace() && it != '<' && it != '(' }
      if (rest.startsWith('<')) {
        rest = rest.substring((closing(rest, 0, '<', '>') ?: return rest) + 1).trimStart()
      } else if (word.startsWith("@")) {
        val after = rest.substring(word.length).trimStart()
        rest =
            if (after.startsWith("(")) after.substring((closing(after, 0, '(', ')') ?: return rest) + 1).trimStart()
            else after
      } else if (word in MODIFIERS) {
        rest = rest.substring(word.length).trimStart()
      } else {
        break
      }
    }
    return rest
  }

  /**
   * The top-level parameter ranges, whitespace trimmed; commas nested in parens, brackets, braces
   * or `<>` don't split.
   */
  fun split(parameters: String): List<IntRange> {
    // The text includes both parens, so anything shorter holds no list.
    if (parameters.length < 2) return emptyList()
    val out = mutableListOf<IntRange>()
    var begin = 1
    var depth = 0
    for (i in 1 until parameters.length) {
      val c = parameters[i]
      // The last character is the closing paren: it ends the final parameter and never changes
      // depth. `(a, b)` gives 1..1 and 4..4.
      val last = i == parameters.length - 1
      if (!last && c in OPEN) depth++
      // A `>` preceded by `-` or `=` is an arrow, not a closer
      if (!last && c in CLOSE && depth > 0 && !(c == '>' && parameters[i - 1] in "-=")) depth--
      if ((c == ',' && depth == 0) || last) {
        var start = begin
        var end = i
        while (start < end && parameters[start].isWhitespace()) start++
        while (end > start && parameters[end - 1].isWhitespace()) end--
        if (end > start) out += start until end
        begin = i + 1
      }
    }
    return out
  }

  /** The paren span after the first whole-word [name] followed by parens, generic arguments passed through. */
  private fun span(signature: String, name: String): Pair<Int, Int>? {
    var at = signature.indexOf(name)
    while (at >= 0) {
      // The name must not continue a longer identifier, so `get` inside `forget(` is skipped.
      val boundary = at == 0 || !(signature[at - 1].isLetterOrDigit() || signature[at - 1] == '_')
      var i = at + name.length
      if (boundary && i < signature.length && signature[i] == '<') i = closing(signature, i, '<', '>')?.plus(1) ?: i
      // Only spaces, not tabs, may sit between the name and its paren.
      while (boundary && i < signature.length && signature[i] == ' ') i++
      if (boundary && i < signature.length && signature[i] == '(') {
        // An unbalanced paren ends the search with null instead of trying later occurrences.
        return (closing(signature, i, '(', ')') ?: return null).let { i to it }
      }
      at = signature.indexOf(name, at + 1)
    }
    return null
  }

  /** The [closer] matching the [opener] at [open]. */
  private fun closing(text: String, open: Int, opener: Char, closer: Char): Int? {
    var depth = 0
    for (i in open until text.length) {
      if (text[i] == opener) depth++
      else if (text[i] == closer && !(closer == '>' && i > 0 && text[i - 1] in "-=")) {
        depth--
        if (depth == 0) return i
      }
    }
    return null
  }

  private companion object {
    const val OPEN = "([{<"
    const val CLOSE = ")]}>"

    val MODIFIERS =
        setOf(
            "public", "private", "protected", "internal", "static",
            "final", "abstract", "override", "virtual", "async",
            "synchronized", "native", "default", "inline", "extern",
            "const", "unsafe", "sealed", "new", "export",
            "open", "suspend"
        )

    // Where the body or a trailing clause starts: a brace, a bare `=` that is no comparison or
    // arrow, `where`, `throws` or `;`
    val BODY = Regex("""\s*(\{|=(?![=>])|\bwhere\b|\bthrows\b|;)""")
  }
}
