package com.altatix.client.request

/**
 * A file's text as the editor holds it: the whole [text], or only the [changes] made since version [base].
 * [length] is the length of the text after the sync, so a sync that went astray is noticed.
 */
data class BufferSync(
    /** The editor view that holds the buffer; newer work for the same owner supersedes older. */
    val owner: String,
    /** The file, relative to the open folder. */
    val file: String,
    val version: Int,
    /** The whole text; null when only [changes] are sent. */
    val text: String? = null,
    val length: Int,
    /** The version the [changes] were made against. */
    val base: Int? = null,
    val changes: List<BufferChange> = emptyList(),
)
