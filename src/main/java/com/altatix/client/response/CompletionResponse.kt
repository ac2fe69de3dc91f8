package com.altatix.client.response

/**
 * A completion answer. [status] is `ok`, `resync` (send the whole text again) or `superseded` (a newer
 * request took over); the rest is filled only for `ok`.
 */
data class CompletionResponse(
    val status: String,
    /** The buffer version the answer belongs to. */
    val version: Int? = null,
    /** Where the typed word starts. */
    val replaceFrom: Int? = null,
    val items: List<CompletionItemResponse> = emptyList(),
    /** Whether typing on should ask again rather than filter this list. */
    val incomplete: Boolean = false,
    /** The language's title. */
    val language: String? = null,
    /** The state of the file's language server. */
    val server: CompletionServerResponse? = null,
    /** Characters that open completion. */
    val accessors: List<String> = emptyList(),
    /** The ranking context, sent back with a chosen item. */
    val context: String? = null,
)
