package com.altatix.completion.inline

/** Anything that reads a buffer + offset and proposes text. */
interface InlineProvider {
    suspend fun suggest(place: InlinePlace): List<InlineSuggestion>
    suspend fun shown(id: String)
    suspend fun accepted(id: String)
    suspend fun partlyAccepted(id: String, length: Int)
}
