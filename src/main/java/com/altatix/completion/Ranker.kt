package com.altatix.completion

import com.altatix.completion.match.MatchCase
import com.altatix.completion.match.Matcher
import com.altatix.completion.source.Candidate
import java.util.IdentityHashMap

/**
 * Turns raw candidates into the ranked list the user sees. It filters the candidates to the
 * current typed fragment, orders them by a fixed relevance rule, and caps the result.
 */
object Ranker {

    /** One ranked item with its position in the final list. */
    class Ranked(val candidate: Candidate, val rank: Int)

    /** The final ranked items, plus whether they were cut down to the cap. */
    class Ranking(val items: List<Ranked>, val cut: Boolean)

    /**
     * Rank [candidates] for the fragment of [text] that ends at [caret], returning at most
     * [limit] items. The fragment is the text between each candidate's replacement start and the
     * caret; a candidate whose start lies outside 0..caret gets an empty fragment.
     */
    fun rank(
        candidates: List<Candidate>,
        text: String,
        caret: Int,
        case: MatchCase,
        chosen: (String) -> Int,
        limit: Int,
    ): Ranking {
        /** A candidate paired with how well it matched the typed text, ready to be ordered and capped. */
        class Fit(val candidate: Candidate, val tier: Int, val sameCase: Boolean)

        val matched = ArrayList<Fit>()
        // Filter to the typed fragment first; a candidate that does not fit never reaches ranking.
        for (candidate in candidates) {
            // If any start is in range, the caret must not exceed the text length or substring
            // throws. A negative caret leaves every fragment empty.
            val fragment =
                if (candidate.from in 0..caret) text.substring(candidate.from, caret) else ""
            val match = Matcher.match(fragment, candidate.filter, case) ?: continue
            // The tier is stored as its enum ordinal, so earlier-declared tiers survive the cap
            // first.
            matched.add(Fit(candidate, match.tier.ordinal, match.sameCase))
        }

        // Order by the full relevance rule.
        val comparator = relevance(chosen)
        // sortedWith is stable, so candidates that tie under every key keep their input order.
        val sorted = matched.sortedWith(Comparator { a, b -> comparator.compare(a.candidate, b.candidate) })
        // A negative limit fails this test even with no matches and reaches take below, which
        // throws.
        if (sorted.size <= limit) {
            return Ranking(sorted.mapIndexed { i, fit -> Ranked(fit.candidate, i) }, cut = false)
        }

        // Remember each candidate's full-relevance place before anything is cut.
        val rank = IdentityHashMap<Candidate, Int>(sorted.size * 2)
        // Keyed by reference, so equal candidates keep separate places. Example with limit 2 and
        // relevance order A (tier 1), B (tier 0), C (tier 0): the cap keeps B and C, which are
        // returned as B at 0 and C at 1.
        sorted.forEachIndexed { i, fit -> rank[fit.candidate] = i }

        // Cap by match tier, same-case matches first, then full-relevance place.
        val kept = sorted
            .sortedWith(compareBy({ it.tier }, { !it.sameCase }, { rank.getValue(it.candidate) }))
            .take(limit)

        // Return the kept items back in full-relevance order.
        return Ranking(kept.sortedBy { rank.getValue(it.candidate) }.mapIndexed { i, fit -> Ranked(fit.candidate, i) }, cut = true)
    }

    /**
     * The fixed relevance rule: preselected items first, then a higher [chosen] score first, then
     * nearness, keywords after other kinds, then the candidate's order, shorter labels first, and
     * finally alphabetical by label.
     */
    fun relevance(chosen: (String) -> Int): Comparator<Candidate> =
        compareBy<Candidate>(
            { !it.preselect },
            { -chosen(it.label) },
            { it.nearness },
            { it.kind == "keyword" },
            { it.order },
            { it.label.length },
            { it.label },
        )
}
