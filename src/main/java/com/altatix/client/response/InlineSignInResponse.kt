package com.altatix.client.response

/** A sign-in begun: the [userCode] to enter at [verificationUri], or the [user] already signed in. */
data class InlineSignInResponse(val user: String? = null, val userCode: String? = null, val verificationUri: String? = null)
