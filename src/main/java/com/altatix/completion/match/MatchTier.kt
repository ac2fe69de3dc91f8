package com.altatix.completion.match

/**
 * How a name matched a pattern, best first.
 *
 * @property EXACT is the name itself.
 * @property PREFIX starts with the pattern.
 * @property HUMPS places the pattern in runs starting at word starts, the first at the name's start.
 * @property WORD places the pattern in runs starting at word starts, the first not at the name's start.
 * @property SCATTERED finds the pattern's characters in order anywhere in the name.
 */
enum class MatchTier {
  /**
   * Declaration order is the ranking, best first, so ordinal and compareTo follow it.
   */
  EXACT,
  PREFIX,
  HUMPS,
  WORD,
  SCATTERED
}
