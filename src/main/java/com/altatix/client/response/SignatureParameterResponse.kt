package com.altatix.client.response

/** A parameter's span in its signature's label. */
data class SignatureParameterResponse(val from: Int, val to: Int, val documentation: String? = null)
