/*
 * STARTING until initialize is answered, then READY, and CLOSED once the session has ended.
 */
package com.altatix.languageserver

/** Where a session is in its life. */
class SessionStatus(val phase: Phase) {
    enum class Phase { STARTING, READY, CLOSED }
}

/** Whether the server reports work in progress, and the title of that work. */
class Readiness(val busy: Boolean, val task: String? = null)
