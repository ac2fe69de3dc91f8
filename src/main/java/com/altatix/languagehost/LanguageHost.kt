/*
 * Keeps one language server per adapter and project, launching it when first asked for and again
 * after it has closed or could not start. Each launch is a lazy Deferred kept in a concurrent map,
 * so callers who ask at the same time share one launch and await the same result. The state,
 * running and stop methods read those stored entries and never launch anything. A launch first
 * looks for the program on PATH and then opens a session; both kinds of failure end as an
 * Unavailable start with a readable reason.
 */
package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The language servers of the open [folder]: one per adapter and project, started when first asked for and
 * started again once it has stopped.
 */
class LanguageHost(
    private val folder: Path?,
    private val adapters: List<LanguageAdapter>,
    private val scope: CoroutineScope,
) {
    /**
     * Servers are told apart by adapter id and project path, so one adapter can run one server per
     * project.
     */
    private data class Key(val adapterId: String, val project: Path)

    /**
     * Holds the latest start of each key, whether pending, running, closed or unavailable; start
     * replaces gone entries and stop removes them.
     */
    private val starts = ConcurrentHashMap<Key, Deferred<ServerStart>>()

    fun folder(): Path? = folder

    fun adapterFor(file: String): LanguageAdapter? = adapters.firstOrNull { it.languageOf(file) != null }

    /** The project's server, launched once even when asked for twice at once. */
    suspend fun start(adapter: LanguageAdapter, project: Path): ServerStart {
        // compute runs atomically per key, so of two callers at once the second finds the first's
        // unfinished Deferred and shares it. The new Deferred is lazy, so the launch begins only
        // at the first await, after the map holds it.
        val started = starts.compute(Key(adapter.id, project)) { _, old ->
            if (old != null && !gone(old)) old
            else scope.async(start = CoroutineStart.LAZY) { launch(adapter, project) }
        }!!
        return started.await()
    }

    /** A live, initialized server; never starts one. */
    fun running(adapterId: String, project: Path): RunningServer? =
        (finished(starts[Key(adapterId, project)]) as? ServerStart.Running)?.server
            ?.takeIf { it.session.status.value.phase == SessionStatus.Phase.READY }

    fun state(adapter: LanguageAdapter, project: Path): ServerState {
        val started = starts[Key(adapter.id, project)] ?: return ServerState.Stopped
        if (!started.isCompleted) return ServerState.Starting
        // A Running start whose session has closed reads as Stopped, and so does a failed or
        // cancelled start, for which finished gives null.
        return when (val start = finished(started)) {
            is ServerStart.Running ->
                if (gone(started)) ServerState.Stopped else ServerState.Running(start.server)
            is ServerStart.Unavailable -> ServerState.Unavailable(start.reason)
            null -> ServerState.Stopped
        }
    }

    /** Forgets the server, so the next start launches a new one, and closes it. */
    fun stop(server: RunningServer) {
        // Matches by identity, so only entries holding this very server are dropped; removing them
        // before closing lets a start during the close launch a fresh server.
        starts.entries.removeIf { (_, started) -> (finished(started) as? ServerStart.Running)?.server === server }
        // Closing runs in the host's scope, so stop returns at once while the session's shutdown
        // wait happens in the background.
        scope.launch { server.session.close() }
    }

    private suspend fun launch(adapter: LanguageAdapter, project: Path): ServerStart {
        // The adapter's command needs at least one element: the first is the program looked for on
        // PATH.
        val program = adapter.command.first()
        if (!installed(program)) {
            return ServerStart.Unavailable("The ${adapter.title} language server needs $program on PATH: ${adapter.install}")
        }
        return try {
            val session = LanguageServerSession.launch(scope, SessionOptions(ServerCommand(adapter.command, project)))
            ServerStart.Running(RunningServer(adapter, session))
        } catch (failure: LanguageServerFailure) {
            ServerStart.Unavailable("The ${adapter.title} language server did not start: ${failure.message}")
        }
    }

    /**
     * Tests each non-empty PATH entry for an executable file of that name; PATH
     * "/usr/bin:/opt/tools" with program "gopls" checks /usr/bin/gopls and /opt/tools/gopls. An
     * unset PATH finds nothing.
     */
    private fun installed(program: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .any { it.isNotEmpty() && Files.isExecutable(Path.of(it, program)) }

    /** A start that is over and left nothing running: the next start tries again. */
    private fun gone(started: Deferred<ServerStart>): Boolean {
        if (!started.isCompleted) return false
        // An Unavailable start counts as gone, so the next start tries again.
        val server = (finished(started) as? ServerStart.Running)?.server ?: return true
        return server.session.status.value.phase == SessionStatus.Phase.CLOSED
    }

    /**
     * getCompleted is experimental API; the isCompleted and isCancelled checks mean it is only
     * called on a Deferred that finished with a value.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun finished(started: Deferred<ServerStart>?): ServerStart? =
        started?.takeIf { it.isCompleted && !it.isCancelled }?.getCompleted()
}
