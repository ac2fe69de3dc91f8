/*
 * Every failure the session reports is this one exception type, so callers branch on kind rather
 * than on exception classes, and message reads as a sentence for people.
 */
package com.altatix.languageserver

/** A request to a language server that did not get an answer; [code] is the server's error code for [Kind.REMOTE]. */
class LanguageServerFailure(
    val kind: Kind,
    override val message: String,
    val code: Int? = null,
) : RuntimeException(message) {
    enum class Kind {
        /** The document was synced again since the request's version. */
        STALE_DOCUMENT,
        /** The position lies outside the synced text. */
        INVALID_POSITION,
        /**
         * A request, or awaitReady, ran past its time limit.
         */
        TIMEOUT,
        /** The server answered with an error. */
        REMOTE,
        /** The server lacks the feature. */
        UNSUPPORTED,
        LIMIT,
        /** The server's process has ended, or the session was closed. */
        CLOSED,
    }
}
