/*
 * Turns inline completions from a Copilot language server into editor suggestions and reports back
 * what became of them. suggest syncs the buffer text into the current session, sends a didFocus
 * notification when the session or document has changed, asks for completions and gives each
 * usable item a random id kept in a bounded map. shown and partlyAccepted look the item up by that
 * id and forward it to the server, while accepted removes it and runs the item's command. The map
 * is only read or written while holding the mutex.
 */
package com.altatix.completion.inline.copilot

import com.altatix.completion.inline.InlinePlace
import com.altatix.completion.inline.InlineProvider
import com.altatix.completion.inline.InlineSuggestion
import com.altatix.completion.inline.LeftAlone
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InlineCompletionItem

class CopilotProvider(private val server: CopilotServer) : InlineProvider {

    private companion object {
        /**
         * How many handed-out suggestions are remembered for later shown/accepted reports;
         * the oldest are dropped first.
         */
        const val KEPT = 32
    }

    private class Given(val item: InlineCompletionItem)

    private val lock = Mutex()
    /**
     * Insertion-ordered map that drops its eldest entry once a put makes the size exceed KEPT, so
     * the 33rd suggestion evicts the first and that id can no longer be reported.
     */
    private val given = object : LinkedHashMap<String, Given>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Given>) = size > KEPT
    }

    /**
     * The session and document Copilot was last told has focus; it is told again when either
     * changes, so a new session hears of the document too.
     */
    @Volatile
    private var focused: Pair<LanguageServerSession, String>? = null

    override suspend fun suggest(place: InlinePlace): List<InlineSuggestion> {
        if (LeftAlone.matches(place.path)) {
            return emptyList()
        }
        val session = server.session()
        val at = session.sync(place.uri, LanguageIds.of(place.path), place.buffer.text)
        // Pair equality compares both parts, so a new session for the same uri also triggers the
        // notification.
        if (focused != session to place.uri) {
            session.notify("textDocument/didFocus", mapOf("textDocument" to mapOf("uri" to place.uri)))
            focused = session to place.uri
        }
        val items = session.inlineCompletion(at, place.buffer.positionOf(place.offset), place.invoked,
            FormattingOptions(place.tabSize, place.insertSpaces))
        return items.mapNotNull { item ->
            val text = if (item.insertText.isLeft) item.insertText.left else item.insertText.right?.value
            if (text == null) return@mapNotNull null // no text to insert
            // Without a range the item inserts at the cursor, giving from equal to to.
            val from = item.range?.start?.let(place.buffer::offsetOf) ?: place.offset
            val to = item.range?.end?.let(place.buffer::offsetOf) ?: place.offset
            // A reversed range cannot be applied, so the item is dropped.
            if (from > to) return@mapNotNull null
            val id = UUID.randomUUID().toString()
            lock.withLock { given[id] = Given(item) }
            InlineSuggestion(id, text.replace("\r\n", "\n"), from, to)
        }
    }

    override suspend fun shown(id: String) {
        // Unknown or evicted ids are ignored; the entry is kept so a later accept still finds it.
        val item = lock.withLock { given[id] }?.item ?: return
        tell { session -> session.notify("textDocument/didShowCompletion", mapOf("item" to item)) }
    }

    override suspend fun accepted(id: String) {
        // Removing the entry makes a repeated accept of the same id do nothing.
        val item = lock.withLock { given.remove(id) }?.item ?: return
        item.command?.let { command ->
            tell { session -> session.executeCommand(command.command, command.arguments ?: emptyList()) }
        }
    }

    override suspend fun partlyAccepted(id: String, length: Int) {
        val item = lock.withLock { given[id] }?.item ?: return
        tell { session ->
            session.notify("textDocument/didPartiallyAcceptCompletion", mapOf("item" to item, "acceptedLength" to length))
        }
    }

    /** Reporting back is best-effort: a language server failure is only logged. */
    private suspend fun tell(what: suspend (LanguageServerSession) -> Unit) {
        try {
            what(server.session())
        } catch (failure: LanguageServerFailure) {
            System.err.println("Copilot: telling what became of a suggestion failed: ${failure.message}")
        }
    }
}
