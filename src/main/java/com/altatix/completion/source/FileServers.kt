package com.altatix.completion.source

import com.altatix.client.response.CompletionServerResponse
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languagehost.ServerStart
import com.altatix.languagehost.ServerState
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Turns a folder-relative file into the server that serves it, starting one or reporting on it on request.
 * Finding a server by language is [LanguageHost]'s; this layer adds only the file's normalized URI and the
 * readiness answer over it.
 */
internal class FileServers(private val host: LanguageHost) {

    /** A server together with the file it was resolved for, ready to answer a query about it. */
    class Running(
        val server: RunningServer,
        /** The file as a normalized URI, as the server wants to know it. */
        val uri: String,
        /** The file's language id in its server's own format. */
        val languageId: String,
    )

    /** A start request's outcome. */
    sealed interface Asked {

        class Ready(val running: Running) : Asked
        class Unavailable(val reason: String) : Asked
    }

    /** Start the file's server. Null when the file has no server here. */
    suspend fun start(folder: Path, file: String): Asked? {
        // A file no adapter handles returns null before the host is asked to start anything.
        val (adapter, project) = project(folder, file) ?: return null
        return when (val started = host.start(adapter, project)) {
            is ServerStart.Running -> Asked.Ready(running(started.server, folder, file))
            is ServerStart.Unavailable -> Asked.Unavailable(started.reason)
        }
    }

    /** The file's server if it already exists and has finished warming up; never starts one. */
    suspend fun ready(folder: Path, file: String): Running? {
        val (adapter, project) = project(folder, file) ?: return null
        // Lookup by adapter id only finds an existing server; a missing one yields null.
        val server = host.running(adapter.id, project) ?: return null
        // A server still warming up counts as not ready, so callers wait rather than query it;
        // this check never starts or waits for one.
        if (server.session.readiness.value.busy) return null
        return running(server, folder, file)
    }

    /** The file's server readiness without starting one. */
    suspend fun state(folder: Path, file: String): CompletionServerResponse {
        val (adapter, project) = project(folder, file) ?: return CompletionServerResponse("none")
        return when (val state = host.state(adapter, project)) {
            // Stopped is reported as "starting" too, so callers only ever see none, starting,
            // ready or unavailable.
            ServerState.Stopped, ServerState.Starting -> CompletionServerResponse("starting")
            is ServerState.Installing -> CompletionServerResponse("starting", "Installing")
            is ServerState.Running -> {
                val readiness = state.server.session.readiness.value
                // The running server's current task travels as the detail, so the caller can show
                // what it is still busy with.
                if (readiness.busy) CompletionServerResponse("starting", readiness.task)
                else CompletionServerResponse("ready")
            }
            is ServerState.Unavailable -> CompletionServerResponse("unavailable", state.reason)
        }
    }

    /** Stop one file's server. */
    fun stop(running: Running) {
        host.stop(running.server)
    }

    private fun running(server: RunningServer, folder: Path, file: String): Running {
        val uri = folder.resolve(file).normalize().toUri().toString()
        // A file whose extension names no language falls back to the adapter's first language id.
        val languageId = server.adapter.languageOf(file) ?: server.adapter.languages.values.first()
        return Running(server, uri, languageId)
    }

    /** The adapter and project root that own this file, or null when no adapter here handles it. */
    private suspend fun project(folder: Path, file: String): Pair<LanguageAdapter, Path>? {
        // Choosing the adapter uses only the file name, before any project lookup.
        val adapter = host.adapterFor(file) ?: return null
        // finding the project root may block, so it runs interruptibly on the IO dispatcher
        val project = runInterruptible(Dispatchers.IO) { adapter.projectOf(folder, folder.resolve(file).normalize()) }
        return adapter to project
    }
}
