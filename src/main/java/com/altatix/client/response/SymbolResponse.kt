package com.altatix.client.response

/** A definition in the open folder. */
data class SymbolResponse(
    val name: String,
    /** The file, relative to the open folder, with `/` between names. */
    val file: String,
    /** The 1-based line the definition starts on. */
    val startLine: Int,
    /** The declaration's line as written, trimmed. */
    val signature: String,
    /** The language's id. */
    val language: String,
    /** Whether it is called with arguments. */
    val callable: Boolean,
    /** The enclosing type; blank at top level. */
    val owner: String = "",
)
