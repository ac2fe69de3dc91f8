/*
 * Holds one proposed text and its from/to range, as returned by InlineProvider.suggest.
 */
package com.altatix.completion.inline

data class InlineSuggestion(
    val id: String,
    val text: String,
    val from: Int,
    val to: Int,
)
