package com.altatix.client.response

import com.altatix.client.request.BufferChange

/** The details of a listed item; empty when there are none. */
data class CompletionResolveResponse(
    /** The detail in a code fence. */
    val detail: String? = null,
    /** The documentation in markdown. */
    val doc: String? = null,
    val edits: List<BufferChange> = emptyList(),
)
