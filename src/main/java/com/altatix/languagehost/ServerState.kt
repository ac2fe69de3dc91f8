/*
 * LanguageHost.state derives this from its stored start; Running carries the server, Unavailable a
 * reason to show.
 */
package com.altatix.languagehost

/** Where an adapter's server for a project stands, without starting one. */
sealed interface ServerState {
    data object Stopped : ServerState

    data object Starting : ServerState

    data object Installing : ServerState

    class Running(val server: RunningServer) : ServerState

    class Unavailable(val reason: String) : ServerState
}
