package com.altatix.completion

import com.altatix.completion.language.CompletionLanguage

/** The call whose arguments completion is inside: its name, where the name starts, the `(` and the argument index. */
class CallSite(
  val name: String,
  val nameFrom: Int,
  val open: Int,
  val argument: Int,
) {
  companion object {
    /**
     * Bounds the backward scan: a call opened more than 4000 characters before the offset is not
     * found.
     */
    private const val REACH = 4000

    /**
     * The call enclosing [offset]: the nearest `(` still open going left, stopping at a `;` or
     * an unmatched opener so nothing earlier counts. The name before it is the function or type;
     * [argument] is the index of the parameter being filled, commas at this depth counted.
     */
    fun at(
      text: String,
      offset: Int,
      language: CompletionLanguage,
    ): CallSite? {
      val stop = maxOf(0, offset - REACH)
      var depth = 0
      var commas = 0
      var i = offset - 1
      while (i >= stop) {
        when (val c = text[i]) {
          '"', '\'', '`' -> {
            // Stride over the literal so brackets and commas inside a string argument do not
            // count: look back on the same line for the matching unescaped quote and jump to it.
            var j = i - 1
            // A quote preceded by a backslash counts as escaped; the j != 0 check keeps the lookup
            // inside the text.
            while (j >= stop && (text[j] != c || (j != 0 && text[j - 1] == '\\'))) {
              // With no matching quote on the same line, the quote is treated as a plain character
              // and scanning goes on from it.
              if (text[j] == '\n') break
              j--
            }
            if (j >= stop && text[j] == c) i = j
          }
          ')', ']', '}' -> depth++
          '[', '{' -> {
            // An unmatched `[` or `{` means the offset is in an index or block, not an argument
            // list.
            if (depth <= 0) return null
            depth--
          }
          '(' -> {
            if (depth <= 0) return named(text, i, commas, language)
            depth--
          }
          ',' -> if (depth == 0) commas++
          ';' -> if (depth == 0) return null
        }
        i--
      }
      return null
    }

    private fun named(
      text: String,
      open: Int,
      argument: Int,
      language: CompletionLanguage,
    ): CallSite? {
      var end = open
      while (end > 0 && text[end - 1] == ' ') end--
      if (end > 0 && text[end - 1] == '>') {
        var depth = 0
        var j = end - 1
        while (j >= 0) {
          when (text[j]) {
            '>' -> depth++
            '<' -> {
              depth--
              if (depth == 0) break
            }
          }
          j--
        }
        if (j > 0) end = j
      }
      var start = end
      while (start > 0 && language.namePart(text[start - 1])) start--
      val name = text.substring(start, end)
      // Keywords are rejected, so `if (` or `while (` gives no call.
      return if (language.isName(name) && name !in language.keywords) {
        CallSite(name, start, open, argument)
      } else {
        null
      }
    }
  }
}
