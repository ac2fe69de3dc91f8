package com.altatix.completion.match

/**
 * Matches a Name against a Pattern and grades how:
 *
 * - [MatchTier.EXACT] The Name is the Pattern itself.
 * - [MatchTier.PREFIX] The Name starts with the Pattern.
 * - [MatchTier.HUMPS] The Pattern falls in runs starting at word starts, the first at the Name's start.
 * - [MatchTier.WORD] The Pattern falls in runs starting at word starts, the first not at the Name's start.
 * - [MatchTier.SCATTERED] The Pattern's characters occur in order anywhere in the Name.
 *
 * [MatchCase] decides which characters must match in case. Capitals in the Pattern that the Name
 * has in other case are first tried as starts of other words, then matched loosely.
 */
object Matcher {

  /** Longer Names are matched on their first [LONGEST] characters. */
  private const val LONGEST = 256

  /**
   * The best [Match] of [typed] in [name], or null when [typed] does not occur in order in [name].
   * An empty [typed] matches as a [MatchTier.PREFIX].
   */
  fun match(typed: String, name: String, case: MatchCase = MatchCase.FIRST): Match? {
    if (typed.isEmpty()) return Match(MatchTier.PREFIX, true, IntArray(0))
    // Truncation bounds the dead table and the recursion depth; a pattern longer than the cut text
    // gets null.
    val text = if (name.length > LONGEST) name.substring(0, LONGEST) else name
    if (typed.length > text.length) return null
    val at = IntArray(typed.length)
    // The first pass lets a pattern capital continue a prefix or run only on the identical
    // character, so it must start a new word; the second pass drops this rule.
    for (capitalsAsWritten in listOf(true, false)) {
      val identical = typed.indices.all { i ->
        same(i, typed[i], text[i], case) && (!capitalsAsWritten || i <= 0 || !otherCapital(typed[i], text[i]))
      }
      if (identical) {
        for (i in typed.indices) at[i] = i
        return found(if (typed.length == text.length) MatchTier.EXACT else MatchTier.PREFIX, typed, text, at)
      }
      // One flag per (letter, from) pair; from may equal text.length, hence the +1.
      val dead = BooleanArray(typed.length * (text.length + 1))
      if (humps(0, 0, typed, text, case, capitalsAsWritten, at, dead)) {
        return found(if (at[0] == 0) MatchTier.HUMPS else MatchTier.WORD, typed, text, at)
      }
    }
    // A greedy leftmost scan is enough to prove the letters occur in order.
    var start = 0
    for (i in typed.indices) {
      while (start < text.length && !same(i, typed[i], text[start], case)) start++
      if (start == text.length) return null
      at[i] = start++
    }
    return found(MatchTier.SCATTERED, typed, text, at)
  }

  /**
   * Places the Pattern from [letter] on in runs starting at word starts of the Name from [from],
   * writing the found Name positions into [at]; [dead] caches the failures so the search never
   * repeats.
   */
  private fun humps(
      letter: Int,
      from: Int,
      typed: String,
      text: String,
      case: MatchCase,
      capitalsAsWritten: Boolean,
      at: IntArray,
      dead: BooleanArray,
  ): Boolean {
    val key = letter * (text.length + 1) + from
    if (dead[key]) return false
    for (start in from until text.length) {
      if (wordStart(text, start) && same(letter, typed[letter], text[start], case)) {
        var run = 1
        while (letter + run < typed.length &&
            start + run < text.length &&
            same(letter + run, typed[letter + run], text[start + run], case) &&
            (!capitalsAsWritten || !otherCapital(typed[letter + run], text[start + run]))
        ) {
          run++
        }
        // Try the longest run first; shorter runs leave letters for later word starts. `fob` in
        // `fooBar` takes `fo`, then `B`, giving positions 0, 1, 3.
        for (length in run downTo 1) {
          if (letter + length == typed.length ||
              humps(letter + length, start + length, typed, text, case, capitalsAsWritten, at, dead)
          ) {
            for (i in 0 until length) at[letter + i] = start + i
            return true
          }
        }
      }
    }
    // Within one pass the outcome depends only on letter and from, so the failure can be cached.
    dead[key] = true
    return false
  }

  /** Builds the [Match] for the Name positions in [at], merging adjacent positions into runs. */
  private fun found(tier: MatchTier, typed: String, text: String, at: IntArray): Match {
    val ranges = ArrayList<Int>()
    var sameCase = true
    for (i in at.indices) {
      if (typed[i] != text[at[i]]) sameCase = false
      // Adjacent positions extend the open run: 0, 1, 3 become [0,2) and [3,4).
      if (ranges.isNotEmpty() && ranges.last() == at[i]) ranges[ranges.size - 1] = at[i] + 1
      else {
        ranges.add(at[i])
        ranges.add(at[i] + 1)
      }
    }
    return Match(tier, sameCase, ranges.toIntArray())
  }

  /**
   * ALL needs exact case, FIRST needs it only at index 0, and NONE never does.
   */
  private fun same(index: Int, typed: Char, named: Char, case: MatchCase) =
      typed == named ||
          case != MatchCase.ALL &&
              (case != MatchCase.FIRST || index != 0) &&
              typed.lowercaseChar() == named.lowercaseChar()

  /**
   * Whether a word begins at [index]: the text start, a letter or digit after a non-word character,
   * the first digit after a non-digit, or a capital after a non-capital or before a lowercase letter.
   */
  internal fun wordStart(text: String, index: Int): Boolean {
    if (index == 0) return true
    val char = text[index]
    val before = text[index - 1]
    // `fooBar` starts a word at 3, `HTMLParser` at 4 but not at 1, and `v2` at 1.
    return letterOrDigit(char) &&
        if (!letterOrDigit(before)) true
        else if (digit(char)) !digit(before) else upper(char) && (!upper(before) || index + 1 < text.length && lower(text[index + 1]))
  }

  /** A capital letter the pattern does not intend: it points to another word. */
  private fun otherCapital(typed: Char, named: Char) = upper(typed) && typed != named

  private fun upper(c: Char) = c != c.lowercaseChar()

  private fun lower(c: Char) = c != c.uppercaseChar()

  private fun digit(c: Char) = c in '0'..'9'

  /**
   * Characters above U+007F count as word characters, so caseless scripts still form words.
   */
  private fun letterOrDigit(c: Char) = digit(c) || upper(c) || lower(c) || c > '\u007F'
}
