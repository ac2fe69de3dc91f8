package com.altatix.completion.source

import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionServerResponse
import com.altatix.completion.Markup
import com.altatix.languageserver.LanguageServerFailure
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

/**
 * Language intelligence: the file's language server, started on demand.
 *
 * [FileServers] owns the server's lifetime. This class owns one request: sync the latest text,
 * ask for completion, map the answer, and say every failure in words.
 */
internal class LanguageServerSource(
    private val servers: FileServers,
    private val patience: Duration = 30.seconds,
) : CompletionSource {
    override val name = NAME
    override val tier = Tier.SERVER

    override suspend fun complete(query: CompletionQuery): SourceAnswer {
        val running = when (val asked = servers.start(query.folder, query.file)) {
            // No server for this file answers "none", which is kept apart from "unavailable" and
            // its reason.
            null -> return SourceAnswer(server = CompletionServerResponse("none"))
            is FileServers.Asked.Unavailable -> return unavailable(asked.reason)
            is FileServers.Asked.Ready -> asked.running
        }
        val session = running.server.session
        val adapter = running.server.adapter
        // A server that declares no completion feature is reported as unavailable before any text
        // is synced.
        val feature = session.features.completion
            ?: return unavailable("The ${adapter.title} language server does not complete code.")
        return try {
            // Wait for the server to be ready and to settle before the text is synced.
            session.awaitReady(patience, adapter.settle)
            // The completion position is taken against the text synced here, so the sync must come
            // first.
            val at = session.sync(running.uri, running.languageId, query.buffer.text)

            // TriggerCharacter only when the server declared the character; a re-ask asks for the
            // rest of an incomplete list; anything else is Invoked.
            val trigger = query.trigger
            val context = when {
                trigger != null && trigger in feature.triggerCharacters ->
                    CompletionContext(CompletionTriggerKind.TriggerCharacter, trigger)
                query.again -> CompletionContext(CompletionTriggerKind.TriggerForIncompleteCompletions)
                else -> CompletionContext(CompletionTriggerKind.Invoked)
            }

            val answer = retryingOnce {
                session.completion(at, query.buffer.positionOf(query.site.offset), context)
            }
            // Marked as used only after an answer arrives; a failed request skips this.
            running.server.used()

            SourceAnswer(
                candidates = answer.items.map {
                    // Each candidate keeps the item and the running server, so resolve goes back
                    // to exactly the server that answered.
                    ServerItems.candidate(it, query, feature.resolve, Served(it, running))
                },
                incomplete = answer.incomplete,
                server = CompletionServerResponse("ready"),
                triggers = feature.triggerCharacters,
            )
        } catch (failure: LanguageServerFailure) {
            failed(failure, running)
        }
    }

    override suspend fun resolve(candidate: Candidate, query: CompletionQuery): CompletionResolveResponse {
        // Candidates from other sources carry no Served payload, so they resolve to an empty
        // response rather than reaching a server.
        val served = candidate.payload as? Served ?: return CompletionResolveResponse()
        val resolved = try {
            served.from.server.session.resolve(served.item)
        } catch (_: LanguageServerFailure) {
            // A resolve that fails falls back to the item as it was served.
            served.item
        }
        return CompletionResolveResponse(
            detail = resolved.detail?.takeIf { it.isNotBlank() }?.let { Markup.code(it, served.from.languageId) },
            doc = Markup.of(resolved.documentation),
            edits = ServerItems.changes(resolved.additionalTextEdits, query.buffer),
        )
    }

    /** What this source left behind, so [resolve] can come back to exactly the server that answered. */
    private class Served(val item: CompletionItem, val from: FileServers.Running)

    private fun failed(e: LanguageServerFailure, running: FileServers.Running): SourceAnswer {
        val title = running.server.adapter.title

        // A stale document or an invalid position is not logged.
        val routine = e.kind == LanguageServerFailure.Kind.STALE_DOCUMENT ||
            e.kind == LanguageServerFailure.Kind.INVALID_POSITION
        // Only the routine kinds stay quiet; timeouts, remote and other failures are all printed.
        if (!routine) System.err.println("Completion: the $title language server failed: $e")

        return when (e.kind) {
            // The server fell behind the file. It is alive (hence READY), with no candidates.
            LanguageServerFailure.Kind.STALE_DOCUMENT,
            LanguageServerFailure.Kind.INVALID_POSITION ->
                SourceAnswer(server = CompletionServerResponse("ready"))

            LanguageServerFailure.Kind.TIMEOUT -> unavailable(
                "The $title language server did not answer in time. It may still be loading the project.",
            )

            LanguageServerFailure.Kind.REMOTE -> unavailable("The $title language server could not complete here.")

            // These failures carry their own explanation.
            LanguageServerFailure.Kind.UNSUPPORTED,
            LanguageServerFailure.Kind.LIMIT -> unavailable("${e.message}.")

            // Anything else stops the server; the next request starts it again.
            else -> {
                // The server is stopped before answering, so the next request starts a fresh one
                // instead of reusing this one.
                servers.stop(running)
                unavailable("The $title language server stopped. The next completion starts it again.")
            }
        }
    }

    private fun unavailable(reason: String) = SourceAnswer(
        server = CompletionServerResponse("unavailable", reason),
    )

    /**
     * Asks once more when the server reports the content modified or the request cancelled.
     * Any other failure, or a second one, is thrown.
     */
    private suspend fun <T> retryingOnce(ask: suspend () -> T): T = try {
        ask()
    } catch (e: LanguageServerFailure) {
        if (e.kind != LanguageServerFailure.Kind.REMOTE || e.code !in RETRYABLE) throw e
        // This second ask is not caught here, so its failure reaches the catch in complete and is
        // mapped by failed.
        ask()
    }

    companion object {
        const val NAME = "server"
        private val RETRYABLE = setOf(
            ResponseErrorCode.ContentModified.value,
            ResponseErrorCode.ServerCancelled.value,
        )
    }
}
