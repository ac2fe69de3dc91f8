package com.altatix.client.response

/** The uses of the symbol at the caret. */
data class HighlightResponse(
    val status: String,
    val highlights: List<HighlightUseResponse> = emptyList(),
    val source: String? = null,
)
