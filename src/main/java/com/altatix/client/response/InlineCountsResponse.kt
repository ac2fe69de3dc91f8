package com.altatix.client.response

/** How many suggestions were shown, accepted, partly accepted and dropped. */
data class InlineCountsResponse(val shown: Int, val accepted: Int, val partial: Int, val dropped: Int)
