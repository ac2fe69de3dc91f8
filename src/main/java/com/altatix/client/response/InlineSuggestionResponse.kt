package com.altatix.client.response

/** One suggestion: [text] to put in place of the characters from [from] to [to]. */
data class InlineSuggestionResponse(val id: String, val text: String, val from: Int, val to: Int)
