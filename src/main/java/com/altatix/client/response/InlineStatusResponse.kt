package com.altatix.client.response

/** The state of inline suggestions, with the [release] this bridge installs and the outcome [counts]. */
data class InlineStatusResponse(
    val provider: String,
    val state: String,
    val user: String? = null,
    val message: String? = null,
    val release: String? = null,
    val counts: InlineCountsResponse,
)
