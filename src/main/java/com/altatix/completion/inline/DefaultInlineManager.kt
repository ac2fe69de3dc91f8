package com.altatix.completion.inline

import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.response.InlineCountsResponse
import com.altatix.client.response.InlineSignInResponse
import com.altatix.client.response.InlineStatusResponse
import com.altatix.client.response.InlineSuggestResponse
import com.altatix.client.response.InlineSuggestionResponse
import com.altatix.completion.CompletionException
import com.altatix.completion.Latest
import com.altatix.completion.buffer.Buffers
import com.altatix.completion.inline.copilot.CopilotProvider
import com.altatix.completion.inline.copilot.CopilotServer
import com.altatix.completion.inline.copilot.CopilotStatus
import com.altatix.languageserver.LanguageServerFailure
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/**
 * Inline completion that rides on GitHub Copilot.
 *
 * The [provider] does the actual asking, and it is given the buffer as the
 * editor holds it, not an address to read from disk.
 */
class DefaultInlineManager(
    private val root: () -> Path?,
    private val copilot: CopilotServer,
    private val provider: InlineProvider = CopilotProvider(copilot),
    private val buffers: Buffers = Buffers()
) : InlineManager {
    /** Only the newest request per owner is answered; older ones come back null. */
    private val latest = Latest()

    /** The folder the held buffers were typed against. A new folder starts over. */
    @Volatile private var folder: Path? = null
    /**
     * Outcome tallies reported by status(). They live only in memory and start at zero with each
     * manager.
     */
    private val shown = AtomicInteger()
    private val accepted = AtomicInteger()
    private val partial = AtomicInteger()
    private val dropped = AtomicInteger()

    override suspend fun status(): InlineStatusResponse = respond(copilot.current())

    /**
     * Each setup action answers with the status that follows it, so the editor sees the resulting
     * state and the current tallies.
     */
    override suspend fun install(): InlineStatusResponse {
        copilot.install()
        return status()
    }

    override suspend fun start(): InlineStatusResponse = respond(copilot.start())

    override suspend fun signIn(): InlineSignInResponse {
        val begun = copilot.signIn()
        return InlineSignInResponse(
            user = begun.user,
            userCode = begun.userCode,
            verificationUri = begun.verificationUri
        )
    }

    override suspend fun finishSignIn(): InlineStatusResponse {
        copilot.finishSignIn()
        return status()
    }

    override suspend fun signOut(): InlineStatusResponse {
        copilot.signOut()
        return status()
    }

    override suspend fun suggest(request: InlineSuggestRequest): InlineSuggestResponse {
        val folder =
            root() ?: throw CompletionException(409, "Open a folder first.")
        // The held buffers belong to one folder. A different folder means
        // start over.
        if (folder != this.folder) {
            // Nothing is kept per folder, so switching back to an earlier folder clears the
            // buffers again.
            buffers.clear()
            this.folder = folder
        }
        val resolved =
            folder.resolve(request.buffer.file).normalize()
        // normalize() has already folded away "..", so a name such as "../x" lands beside the
        // folder and fails here. Path.startsWith compares whole name elements, so "/a/bc" does not
        // count as inside "/a/b".
        if (!resolved.startsWith(folder)) {
            throw CompletionException(400, "That file is not in the open folder.")
        }
        // No buffer to work on: the editor is asked to send the whole text again.
        val held = buffers.bring(request.buffer) ?: return InlineSuggestResponse("resync")
        // The caret may sit just after the last character, so an offset equal to the text length
        // is allowed.
        if (request.offset !in 0..held.text.length) {
            throw CompletionException(400, "The caret is outside the file.")
        }
        // The file name is joined with "/" whatever the platform separator is. A tab size of 0
        // becomes 1, and 40 becomes 16.
        val place =
            InlinePlace(
                path = folder.relativize(resolved).joinToString("/"),
                uri = resolved.toUri().toString(),
                buffer = held,
                offset = request.offset,
                invoked = request.invoked,
                tabSize = request.tabSize.coerceIn(1, 16),
                insertSpaces = request.insertSpaces
            )
        // A newer request from the same owner wins; this one is then superseded.
        val suggestions =
            try {
                latest.of(request.buffer.owner) { provider.suggest(place) }
            } catch (failure: LanguageServerFailure) {
                // A stale document is just an older request being overtaken.
                if (failure.kind == LanguageServerFailure.Kind.STALE_DOCUMENT) {
                    return InlineSuggestResponse("superseded")
                }
                // Anything else is reported to the editor and logged.
                System.err.println("Inline suggestions: Copilot did not answer: ${failure.message}")
                // Unlike the superseded answers, this one carries the buffer version the failure
                // belongs to.
                return InlineSuggestResponse("unavailable", held.version)
            }
                ?: return InlineSuggestResponse("superseded")

        return InlineSuggestResponse(
            status = "ok",
            buffer = held.version,
            suggestions =
                suggestions.map {
                    InlineSuggestionResponse(
                        id = it.id,
                        text = it.text,
                        from = it.from,
                        to = it.to
                    )
                }
        )
    }

    override suspend fun outcome(request: InlineOutcomeRequest) {
        // "dropped" is only counted. The other outcomes are also passed on to the provider.
        when (request.outcome) {
            "accepted" -> {
                accepted.incrementAndGet()
                provider.accepted(request.id)
            }
            "partial" -> {
                partial.incrementAndGet()
                // A negative accepted length is sent on as 0.
                provider.partlyAccepted(request.id, request.length.coerceAtLeast(0))
            }
            "shown" -> {
                shown.incrementAndGet()
                provider.shown(request.id)
            }
            "dropped" -> dropped.incrementAndGet()
            else -> throw CompletionException(400, "Unknown outcome ${request.outcome}.")
        }
    }

    private fun respond(status: CopilotStatus): InlineStatusResponse =
        InlineStatusResponse(
            provider = "copilot",
            state = status.state.id,
            user = status.user,
            message = status.message,
            release = copilot.install.release?.version,
            counts =
                InlineCountsResponse(
                    shown = shown.get(),
                    accepted = accepted.get(),
                    partial = partial.get(),
                    dropped = dropped.get()
                )
        )
}
