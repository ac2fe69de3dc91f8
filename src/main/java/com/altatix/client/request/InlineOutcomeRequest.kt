package com.altatix.client.request

/** What became of the suggestion [id]: `shown`, `accepted`, `partial` (its first [length] characters) or `dropped`. */
data class InlineOutcomeRequest(val id: String, val outcome: String, val length: Int = 0)
