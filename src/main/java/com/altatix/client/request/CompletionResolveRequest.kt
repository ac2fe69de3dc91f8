package com.altatix.client.request

/** Asks for the details of the item [id] of a list shown for [file]. */
data class CompletionResolveRequest(val file: String, val id: String)
