package com.altatix.client.response

/** A language server's [state] for a file: `none`, `starting`, `ready` or `unavailable`, with a [detail]. */
data class CompletionServerResponse(val state: String, val detail: String? = null)
