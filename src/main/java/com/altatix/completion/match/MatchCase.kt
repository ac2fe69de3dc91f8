package com.altatix.completion.match

/**
 * How strictly a pattern character must equal the name character it matches.
 *
 * @property FIRST the pattern's first character only
 * @property ALL every character
 * @property NONE no character
 */
enum class MatchCase {
  FIRST,
  ALL,
  NONE;

  /**
   * Unknown or null text falls back to FIRST, the same default Matcher.match uses.
   */
  companion object {

    /** The strictness named by [text], ignoring case; [FIRST] for anything unknown. */
    fun of(text: String?) = entries.firstOrNull { it.name.equals(text, ignoreCase = true) } ?: FIRST
  }
}
