package com.altatix.completion.language

/**
 * An insertion to make alongside a completion — typically an import line.
 *
 * [text] is written at [offset] verbatim.
 */
data class ImportEdit(val offset: Int, val text: String)
