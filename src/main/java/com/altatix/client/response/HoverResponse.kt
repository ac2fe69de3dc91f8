package com.altatix.client.response

/** What the name at the caret is, as markdown, with its span and where it is defined. */
data class HoverResponse(
    val status: String,
    val markdown: String? = null,
    val from: Int? = null,
    val to: Int? = null,
    val defined: CompletionPlaceResponse? = null,
    /** `server` or `index`. */
    val source: String? = null,
)
