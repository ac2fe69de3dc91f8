package com.altatix.client.request

/** Asks for signature help at [offset] in [buffer]. */
data class SignatureRequest(
    val buffer: BufferSync,
    val offset: Int,
    /** The character just typed, if any. */
    val trigger: String? = null,
    /** Whether signature help is already showing. */
    val showing: Boolean = false,
)
