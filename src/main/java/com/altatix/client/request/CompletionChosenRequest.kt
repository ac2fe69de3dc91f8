package com.altatix.client.request

/** Tells that the item [label] was chosen in the ranking [context] a completion answered. */
data class CompletionChosenRequest(val context: String, val label: String)
