package com.altatix.completion.source

import com.altatix.client.request.BufferChange
import com.altatix.completion.snippet.Snippet

/** One completion candidate. */
class Candidate(
    /** The shown text. */
    val label: String,
    /** The kind of the candidate. */
    val kind: String,
    /** The character offset of the start of the word being replaced. */
    val from: Int,
    /** What is inserted. */
    val insert: Snippet,
    /** What the typed word is matched against; defaults to the label. */
    val filter: String = label,
    val detail: String? = null,
    val type: String? = null,
    val origin: String? = null,
    val deprecated: Boolean = false,
    val preselect: Boolean = false,
    /** How close the label is to the typed word. */
    val nearness: Int = FAR,
    /** The tie-break position for labels equally close to the word. */
    val order: String = "",
    val edits: List<BufferChange> = emptyList(),
    val resolvable: Boolean = false,
    val documentation: String? = null,
    val payload: Any? = null,
) {
    /**
     * Every candidate built without a nearness shares this value, so nearness never tells such
     * candidates apart; changing it shifts them all relative to candidates given an explicit
     * nearness.
     */
    companion object {
        /** The default `nearness`. */
        const val FAR = 99
    }
}
