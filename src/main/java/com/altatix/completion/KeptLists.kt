package com.altatix.completion

import com.altatix.completion.source.Candidate
import com.altatix.completion.source.CompletionQuery
import com.altatix.completion.source.CompletionSource
import com.altatix.completion.source.Tier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Remembers the lists shown, so a later `resolve` or `chosen` can find an item again by its id,
 * which carries the tier, the list number and the index.
 *
 * One list is kept per file and tier: a new listing replaces the old one, and past the cap the
 * oldest list is dropped. Ids from a replaced list no longer match.
 */
class KeptLists(
  private val limit: Int = 32,
) {
  private val lists = ConcurrentHashMap<String, Kept>()
  private val numbers = AtomicLong()

  class Kept(
    val number: Long,
    val query: CompletionQuery,
    val candidates: List<Candidate>,
    val sources: List<CompletionSource>,
  ) {
    fun id(
      tier: Tier,
      index: Int,
    ) = "${tier.id.first()}$number.$index"
  }

  fun keep(
    tier: Tier,
    query: CompletionQuery,
    candidates: List<Candidate>,
    sources: List<CompletionSource>,
  ): Kept {
    val kept = Kept(numbers.incrementAndGet(), query, candidates, sources)
    lists[key(query.file, tier)] = kept
    if (lists.size > limit * Tier.entries.size) {
      // The two-argument remove drops the oldest list only if no concurrent keep has replaced it
      // meanwhile.
      lists.entries.minByOrNull { it.value.number }?.let { lists.remove(it.key, it.value) }
    }
    return kept
  }

  /** The candidate behind a kept id, with its source and query, or null when the id is unknown or stale. */
  fun find(file: String, id: String): Triple<Candidate, CompletionSource, CompletionQuery>? {
    val tier = Tier.entries.firstOrNull { it.id.first() == id.firstOrNull() } ?: return null
    val number = id.drop(1).substringBefore('.').toLongOrNull() ?: return null
    val index = id.substringAfter('.', "").toIntOrNull() ?: return null
    val kept = lists[key(file, tier)] ?: return null
    // A newer listing for the same file and tier changes the number, so older ids stop matching.
    if (kept.number != number || index !in kept.candidates.indices) return null
    // Sources are indexed in parallel with candidates, so both lists must be the same length.
    return Triple(kept.candidates[index], kept.sources[index], kept.query)
  }

  fun clear() = lists.clear()

  private fun key(file: String, tier: Tier) = "$file\n${tier.id}"
}
