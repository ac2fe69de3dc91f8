package com.altatix.client.request

/** Asks for completion at [offset] in [buffer], from the sources of one [tier]. */
data class CompletionRequest(
    val buffer: BufferSync,
    val offset: Int,
    /** `instant` or `server`. */
    val tier: String,
    /** The character just typed that opened completion, if any. */
    val trigger: String? = null,
    /** Whether the same list is asked for again, for the rest of an incomplete one. */
    val again: Boolean = false,
    /** How strictly case must match: `first`, `all` or `none`. */
    val matchCase: String? = null,
)
