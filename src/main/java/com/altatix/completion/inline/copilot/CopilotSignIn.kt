package com.altatix.completion.inline.copilot

/** A sign-in begun: the [userCode] to enter at [verificationUri], or the [user] already signed in. */
class CopilotSignIn(
    val user: String? = null,
    val userCode: String? = null,
    val verificationUri: String? = null,
)
