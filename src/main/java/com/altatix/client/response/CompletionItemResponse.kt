package com.altatix.client.response

import com.altatix.client.request.BufferChange

/** One listed completion item. */
data class CompletionItemResponse(
    /** The id that `resolve` takes. */
    val id: String,
    val label: String,
    val kind: String,
    /** The signature shown beside the label. */
    val detail: String? = null,
    /** The type. */
    val type: String? = null,
    /** Where the item comes from, such as its file or module. */
    val origin: String? = null,
    /** The text the typed word is matched against, when it differs from the label. */
    val filter: String? = null,
    /** The source that offered it. */
    val source: String,
    /** The place in the ranked list. */
    val ranking: Int,
    val deprecated: Boolean = false,
    /** Whether the item should be selected first. */
    val picks: Boolean = false,
    val replaceFrom: Int,
    val insertText: String,
    /** Tab stops in [insertText]. */
    val slots: List<CompletionSlotResponse> = emptyList(),
    /** Other edits made with the item, such as an import. */
    val additionalEdits: List<BufferChange> = emptyList(),
    /** Whether `resolve` can add details. */
    val resolvable: Boolean = false,
    val documentation: String? = null,
)
