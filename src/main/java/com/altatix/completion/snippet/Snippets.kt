package com.altatix.completion.snippet

/**
 * Parses LSP snippet syntax into a [Snippet]. Covers `$0`, `$1`, `${1}`, `${1:placeholder}` and `${1|a,b,c|}`;
 * variables (`$name`, `${name:default}`) collapse to their default text.
 */
object Snippets {
  fun parse(template: String): Snippet = Parser(template).run()

  private class Parser(private val source: String) {
    private val out = StringBuilder()
    private val stops = ArrayList<Stop>()
    private var at = 0

    fun run(): Snippet {
      text(until = null)
      // One stop per number, in order, with `$0` last.
      val ordered = stops
        .distinctBy { it.number }
        .sortedBy { if (it.number == 0) Int.MAX_VALUE else it.number }
      // A stop overlapping an earlier kept one is dropped.
      val kept = ArrayList<Stop>()
      for (stop in ordered) {
        // Spans overlap only when each starts before the other ends, so an empty stop is dropped
        // only when strictly inside a kept span.
        if (kept.none { it.from < stop.to && stop.from < it.to }) kept.add(stop)
      }
      val slots = kept.map { Slot(it.from, it.to) }
      // Without an explicit `$0`, the final slot is the end of the text.
      val all = if (kept.isNotEmpty() && kept.none { it.number == 0 }) slots + Slot(out.length, out.length) else slots
      return Snippet(out.toString(), all)
    }

    private fun text(until: Char?) {
      while (at < source.length) {
        val c = source[at]
        if (c == '\\' && at + 1 < source.length && source[at + 1] in ESCAPED) {
          out.append(source[at + 1]); at += 2; continue
        }
        // Checked after escapes, so `\}` inside a placeholder does not end it.
        if (until != null && c == until) return
        if (c == '$') dollar()
        else {
          out.append(c)
          at++
        }
      }
    }

    private fun dollar() {
      val next = source.getOrNull(at + 1)
      when {
        next != null && next.isDigit() -> {
          at++
          val n = number()
          stops += Stop(n, out.length, out.length)
        }

        next != null && next.isVarName() -> {
          at++
          name()
        } // a bare variable: no stop, no default text

        next == '{' -> braced()
        else -> {
          out.append('$')
          at++
        }
      }
    }

    private fun braced() {
      val open = at
      at += 2 // past `${`
      val c = source.getOrNull(at)
      when {
        c != null && c.isDigit() -> {
          val n = number()
          val from = out.length
          when (source.getOrNull(at)) {
            ':' -> {
              at++
              text(until = '}')
            }

            '|' -> {
              at++
              out.append(choice())
            }
          }
          close()
          // The stop covers the placeholder's output, so `${1:ab}` written at position 3 spans 3
          // to 5.
          stops += Stop(n, from, out.length)
        }

        c != null && c.isVarName() -> {
          name()
          if (source.getOrNull(at) == ':') {
            at++
            text(until = '}')
          }
          close()
        }

        else -> {
          out.append("\${")
          // Only `${` is consumed; what follows is read again as plain text.
          at = open + 2
        } // malformed: emit it literally
      }
    }

    /** The chosen option of `${1|a,b,c|}`: the first one, with the escapes the separators use. */
    private fun choice(): String {
      val first = StringBuilder()
      var kept = true
      while (at < source.length && source[at] != '|') {
        val c = source[at]
        when {
          // Any escaped character is kept here, not just those in [ESCAPED].
          c == '\\' && at + 1 < source.length -> {
            if (kept) first.append(source[at + 1])
            at += 2
          }

          c == ',' -> {
            kept = false
            at++
          }

          else -> {
            if (kept) first.append(c)
            at++
          }
        }
      }
      // Without a closing `|` this steps past the end, which ends every later loop.
      at++ // past the closing `|`
      return first.toString()
    }

    private fun close() {
      // Skips to the closing `}` of a placeholder, stepping over escaped characters.
      while (at < source.length && source[at] != '}') at += if (source[at] == '\\') 2 else 1
      at++
    }

    // A digit run that overflows Int becomes 0 and so sorts as the final stop.
    private fun number(): Int {
      val start = at
      while (at < source.length && source[at].isDigit()) at++
      return source.substring(start, at).toIntOrNull() ?: 0
    }

    private fun name() {
      while (at < source.length && (source[at] == '_' || source[at].isLetterOrDigit())) at++
    }

    private fun Char.isVarName(): Boolean = this == '_' || this.isLetter()
  }

  private class Stop(val number: Int, val from: Int, val to: Int)

  private const val ESCAPED = "$}\\,|"
}
