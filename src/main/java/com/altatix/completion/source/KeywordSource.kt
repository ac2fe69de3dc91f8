package com.altatix.completion.source

import com.altatix.completion.snippet.Snippet

/**
 * Language keywords, offered in the instant tier and filtered against the site's typed prefix.
 */
internal class KeywordSource : CompletionSource {

    override val name: String = NAME
    override val tier: Tier = Tier.INSTANT

    override suspend fun complete(query: CompletionQuery): SourceAnswer {
        val site = query.site
        // member accesses and an empty prefix get no keywords
        if (site.member || site.typed.isEmpty()) return SourceAnswer.NONE
        val typed = site.typed
        val candidates = query.language.keywords
            .filter { it.length > typed.length && it.startsWith(typed) }
            .sorted()
            .map { keyword ->
                Candidate(
                    keyword,
                    KIND,
                    site.from,
                    Snippet(keyword),
                    order = keyword,
                )
            }
        return SourceAnswer(candidates)
    }

    companion object {
        const val NAME = "keyword"
        const val KIND = "keyword"
    }
}
