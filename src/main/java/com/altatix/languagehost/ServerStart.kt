/*
 * What LanguageHost.start returns: a live server, or why none runs.
 */
package com.altatix.languagehost

/** What asking for a server gave. */
sealed interface ServerStart {
    class Running(val server: RunningServer) : ServerStart

    class Unavailable(val reason: String) : ServerStart
}
