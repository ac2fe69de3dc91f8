package com.altatix.client.response

/** Signature help: the [signatures] of the call at the caret, [active] the one to show. */
data class SignatureResponse(
    val status: String,
    val signatures: List<SignatureItemResponse> = emptyList(),
    val active: Int = 0,
    /** `server` or `index`. */
    val source: String? = null,
    /** Characters that should ask again. */
    val rearm: List<String> = emptyList(),
)
