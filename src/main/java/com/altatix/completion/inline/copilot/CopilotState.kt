/*
 * Lists the states Copilot can be in on this machine, each with the lowercase id sent to the
 * editor.
 */
package com.altatix.completion.inline.copilot

/** Where GitHub Copilot stands on this machine; [id] is what the editor is told. */
enum class CopilotState(val id: String) {
    STOPPED("stopped"),
    STARTING("starting"),
    READY("ready"),
    FAILED("failed"),
    /** No build of Copilot's server for this machine. */
    UNSUPPORTED("unsupported"),
    NOT_INSTALLED("not_installed"),
    SIGNED_OUT("signed_out"),
    /** Signed in with an account that has no Copilot. */
    NO_ACCESS("no_access"),
    /** Copilot could not be reached for a while. */
    WARNING("warning"),
}
