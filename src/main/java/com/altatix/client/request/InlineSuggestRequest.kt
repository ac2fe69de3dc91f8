package com.altatix.client.request

/** Asks for inline suggestions at [offset] in [buffer]. */
data class InlineSuggestRequest(
    val buffer: BufferSync,
    val offset: Int,
    /** Whether the user asked explicitly, rather than by typing. */
    val invoked: Boolean = false,
    val tabSize: Int = 4,
    val insertSpaces: Boolean = true,
)
