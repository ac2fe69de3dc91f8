package com.altatix.client.response

/** Inline suggestions for a [buffer] version; [status] as for completion, or `unavailable`. */
data class InlineSuggestResponse(
    val status: String,
    val buffer: Int? = null,
    val suggestions: List<InlineSuggestionResponse> = emptyList(),
)
