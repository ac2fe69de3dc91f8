/*
 * Launches a LanguageServerSession on the node script under stubs/ and checks the rules the
 * session applies before and after talking to the server. sync returns a versioned snapshot, and a
 * request must name the latest snapshot, a position inside its text and a feature the server
 * advertised. Errors from the server keep their code, notifications go to the onNotification
 * callback collected in told, and a closed session or a failed launch refuses with kind CLOSED.
 * The owner scope holds the session and is cancelled after each test.
 */
package com.altatix.languageserver

import com.google.gson.JsonObject
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The session's own rules, against the Copilot stand-in in stubs/, which completes nothing but inline. */
class LanguageServerSessionTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Notifications arrive on the session's own threads while the test reads this list, so it is a
     * copy-on-write list.
     */
    private val told = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val owner = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun end() = owner.cancel()

    /**
     * launch suspends, so it is wrapped in runBlocking; an argv can be passed to launch a program
     * other than the script.
     */
    private fun launch(argv: List<String> = listOf("node", Path.of("stubs/copilot-language-server.js").toAbsolutePath().toString())) =
        runBlocking { LanguageServerSession.launch(owner, SessionOptions(ServerCommand(argv, folder), onNotification = { m, p -> told += m to p })) }

    /**
     * Runs a suspending block that must throw LanguageServerFailure and returns that failure's
     * kind.
     */
    private fun kind(block: suspend () -> Unit) = assertFailsWith<LanguageServerFailure> { runBlocking { block() } }.kind

    @Test
    fun `requests need the latest sync, a position in its text and a feature the server has`() = runBlocking {
        val session = launch()
        assertEquals(SessionStatus.Phase.READY, session.status.value.phase)
        // The server advertises no completion feature, so features.completion is null.
        assertNull(session.features.completion)
        val formatting = FormattingOptions(4, true)
        val uri = folder.resolve("a.kt").toUri().toString()
        val first = session.sync(uri, "kotlin", "ab\r\ncd")
        // Syncing the same text again keeps the version unchanged.
        assertEquals(first.version, session.sync(uri, "kotlin", "ab\r\ncd").version)
        assertEquals(emptyList(), session.inlineCompletion(first, Position(0, 2), true, formatting))
        // Character 3 runs past "ab", since the line break characters are not positions on the
        // line.
        assertEquals(LanguageServerFailure.Kind.INVALID_POSITION, kind { session.inlineCompletion(first, Position(0, 3), true, formatting) })
        assertEquals(LanguageServerFailure.Kind.INVALID_POSITION, kind { session.inlineCompletion(first, Position(2, 0), true, formatting) })
        val second = session.sync(uri, "kotlin", "abc")
        assertEquals(first.version + 1, second.version)
        // After new text is synced, the first snapshot is stale even at a position that is valid
        // in both texts.
        assertEquals(LanguageServerFailure.Kind.STALE_DOCUMENT, kind { session.inlineCompletion(first, Position(0, 0), true, formatting) })
        // completion is refused before any request is sent because features.completion is null.
        val unsupported = assertFailsWith<LanguageServerFailure> {
            session.completion(second, Position(0, 1), CompletionContext(CompletionTriggerKind.Invoked))
        }
        assertEquals(LanguageServerFailure.Kind.UNSUPPORTED, unsupported.kind)
        assertEquals("The language server does not complete code", unsupported.message)
        session.close()
    }

    @Test
    fun `the server's errors keep their code, its notifications reach the owner, and a closed session refuses`() = runBlocking {
        val session = launch()
        val refused = assertFailsWith<LanguageServerFailure> { session.executeCommand("no.such.command", emptyList()) }
        assertEquals(LanguageServerFailure.Kind.REMOTE, refused.kind)
        // The numeric code the server sent is kept on the failure.
        assertEquals(-32602, refused.code)

        session.executeCommand("github.copilot.finishDeviceFlow", emptyList())
        // single requires exactly one didChangeStatus in told by the time executeCommand returns.
        val (method, params) = told.single { it.first == "didChangeStatus" }
        assertEquals("Normal", (params as JsonObject)["kind"].asString, method)

        session.close()
        assertEquals(SessionStatus.Phase.CLOSED, session.status.value.phase)
        assertEquals(LanguageServerFailure.Kind.CLOSED, kind { session.executeCommand("github.copilot.finishDeviceFlow", emptyList()) })
        // Launching a program that does not exist also fails with kind CLOSED.
        assertEquals(LanguageServerFailure.Kind.CLOSED, kind { launch(listOf(folder.resolve("no-such-server").toString())) })
    }
}
