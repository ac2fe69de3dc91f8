package com.altatix.client.response

/** One signature: its [label], the spans of its [parameters] in the label, and the one being filled. */
data class SignatureItemResponse(
    val label: String,
    val parameters: List<SignatureParameterResponse> = emptyList(),
    val activeParameter: Int? = null,
    val documentation: String? = null,
)
