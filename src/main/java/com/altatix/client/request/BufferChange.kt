package com.altatix.client.request

/** One replacement in a buffer: the characters from [from] to [to] become [insert]. */
data class BufferChange(val from: Int, val to: Int, val insert: String)
