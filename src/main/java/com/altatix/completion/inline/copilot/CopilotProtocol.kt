/*
 * Declares the sign-in requests Copilot's server takes beyond LSP, all answered by one shared
 * Answer shape. Each ServerMethod pairs a method name with that answer class.
 */
package com.altatix.completion.inline.copilot

import com.altatix.languageserver.ServerMethod

/** The requests Copilot's server speaks beyond LSP, for signing in. */
object CopilotProtocol {
    /** An answer to any of them; each fills the members it has. */
    class Answer(
        /** `OK`, `MaybeOk`, `AlreadySignedIn`, `NotAuthorized`, `NotSignedIn`, `PromptUserDeviceFlow`. */
        val status: String? = null,
        val user: String? = null,
        val userCode: String? = null,
        val verificationUri: String? = null,
    )

    val checkStatus = ServerMethod("checkStatus", Answer::class.java)
    val signIn = ServerMethod("signIn", Answer::class.java)
    val signOut = ServerMethod("signOut", Answer::class.java)

    /**
     * Lists all three so they can be handed over together to whatever registers the server's
     * methods.
     */
    val methods = listOf(checkStatus, signIn, signOut)
}
