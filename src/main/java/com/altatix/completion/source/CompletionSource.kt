package com.altatix.completion.source

import com.altatix.client.response.CompletionResolveResponse

/** A provider of completion candidates. */
interface CompletionSource {
    /** The source's name. */
    val name: String
    /** The source's tier. */
    val tier: Tier

    /**
     * The source's answer, or no answer.
     *
     * @param query the completion request to answer
     * @return the source's answer, or null if it has nothing to say
     */
    suspend fun complete(query: CompletionQuery): SourceAnswer?

    /**
     * Enriches a candidate the source has shown.
     *
     * A source that needs no such pass leaves this answer an empty response.
     *
     * @param candidate the candidate to enrich
     * @param query the completion request being answered
     * @return the enrichment of the candidate
     */
    suspend fun resolve(
        candidate: Candidate,
        query: CompletionQuery,
    ): CompletionResolveResponse = CompletionResolveResponse()
}
