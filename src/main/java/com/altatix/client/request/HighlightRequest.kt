package com.altatix.client.request

/** Asks for the uses of the symbol at [offset] in [buffer]. */
data class HighlightRequest(val buffer: BufferSync, val offset: Int)
