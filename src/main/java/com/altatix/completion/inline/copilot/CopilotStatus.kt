package com.altatix.completion.inline.copilot

/** Copilot's [state], the signed-in [user], a [message] to show, and whether it is [busy] working. */
data class CopilotStatus(
    val state: CopilotState,
    val user: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
)
