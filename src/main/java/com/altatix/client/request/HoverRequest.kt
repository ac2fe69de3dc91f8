package com.altatix.client.request

/** Asks what the name at [offset] in [buffer] is. */
data class HoverRequest(val buffer: BufferSync, val offset: Int)
