package com.altatix.client.response

/** One use of a symbol: its span and [kind], `read`, `write` or `text`. */
data class HighlightUseResponse(val from: Int, val to: Int, val kind: String)
