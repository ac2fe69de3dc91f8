package com.altatix.client.response

/** A place in the open folder: a file and its 1-based [line]. */
data class CompletionPlaceResponse(val file: String, val line: Int)
