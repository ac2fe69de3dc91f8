package com.altatix.completion.inline

import com.altatix.completion.buffer.Buffer

/** Where the next inline request is sitting. Doesn't say which model wants to answer it. */
data class InlinePlace(
    val path: String,
    val uri: String,
    val buffer: Buffer,
    val offset: Int,
    val invoked: Boolean,
    val tabSize: Int,
    val insertSpaces: Boolean,
)
