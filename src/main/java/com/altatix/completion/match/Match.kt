package com.altatix.completion.match

/**
 * A successful [Matcher.match].
 *
 * @property ranges Interleaved `[start, end)` runs of the matched name, in ascending order: start
 *   and end alternate and are never touching (touching runs collapse into one).
 * @property sameCase Whether the matched name characters equal the typed ones verbatim.
 */
class Match(val tier: MatchTier, val sameCase: Boolean, val ranges: IntArray) {

  /**
   * Arrays compare by identity, so ranges is compared by content; hashCode agrees with this.
   */
  override fun equals(other: Any?) =
      other is Match &&
          tier == other.tier &&
          sameCase == other.sameCase &&
          ranges.contentEquals(other.ranges)

  override fun hashCode() = 31 * (31 * tier.hashCode() + sameCase.hashCode()) + ranges.contentHashCode()

  /**
   * For example, PREFIX with differing case and ranges [0,2,3,4] prints `PREFIX~ [0,2)[3,4)`.
   */
  override fun toString() =
      "$tier" + (if (sameCase) "" else "~") +
          ranges.toList().chunked(2).joinToString("", " ") { (start, end) -> "[$start,$end)" }
}
