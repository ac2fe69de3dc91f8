package com.altatix.client.response

/** A tab stop in an inserted text. */
data class CompletionSlotResponse(val from: Int, val to: Int)
