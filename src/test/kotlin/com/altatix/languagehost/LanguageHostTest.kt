/*
 * Drives LanguageHost through FileServers, the way the completion code asks for a language server.
 * state reports a file's server status without launching anything, while start launches the
 * adapter's command for the project root that holds the adapter's project file. Concurrent starts
 * for one project share a single server, and once that server is stopped a new start launches a
 * fresh one. A command that cannot be run makes start return Unavailable with the adapter's
 * install text.
 */
package com.altatix.languagehost

import com.altatix.completion.source.FileServers
import com.altatix.languageserver.SessionStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Starting servers per project, through the [FileServers] the completion code asks. */
class LanguageHostTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Only "kt" files map to a language, settle is zero, and build.gradle is the file that marks a
     * project root.
     */
    private fun adapter(command: List<String>) = LanguageAdapter(
        id = "stand-in", title = "Stand-in", settle = Duration.ZERO, languages = mapOf("kt" to "kotlin"),
        command = command, projectFiles = listOf("build.gradle"), install = "install the stand-in",
    )

    @Test
    fun `a server is launched once per project even when asked twice at once, and again once stopped`() = runBlocking {
        // The SupervisorJob keeps one failing child from cancelling the host's other coroutines;
        // the scope is cancelled at the end so no server outlives the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The script path is resolved from the working directory, and node must be on the PATH.
        val standIn = Path.of("stubs/copilot-language-server.js").toAbsolutePath().toString()
        val host = LanguageHost(folder, listOf(adapter(listOf("node", standIn))), scope)
        val servers = FileServers(host)
        Files.createDirectories(folder.resolve("lib/src"))
        // An empty build.gradle in lib makes lib the project root for files under lib/src.
        Files.writeString(folder.resolve("lib/build.gradle"), "")
        // Before any start the file's state is "starting", and asking for state launches nothing.
        assertEquals("starting", servers.state(folder, "lib/src/A.kt").state)

        // Two starts run at once; both must resolve to the same server.
        val asked = List(2) { async { (servers.start(folder, "lib/src/A.kt") as FileServers.Asked.Ready).running.server } }
        val (first, second) = asked.map { it.await() }
        assertSame(first, second)
        // The host keys running servers by adapter id and project root, here lib.
        assertSame(first, host.running("stand-in", folder.resolve("lib")))
        assertEquals("ready", servers.state(folder, "lib/src/B.kt").state)
        // Top.kt lies outside lib, so it does not share lib's server and still reports starting.
        assertEquals("starting", servers.state(folder, "Top.kt").state)

        host.stop(first)
        // The loop polls every 10 ms until the session is CLOSED before checking that state falls
        // back to starting.
        while (first.session.status.value.phase != SessionStatus.Phase.CLOSED) delay(10)
        assertEquals("starting", servers.state(folder, "lib/src/A.kt").state)
        val again = (servers.start(folder, "lib/src/A.kt") as FileServers.Asked.Ready).running.server
        assertNotSame(first, again)
        scope.cancel()
    }

    @Test
    fun `a server whose command is not installed is unavailable and says what to install`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The command names no installed program, so launching it fails.
        val servers = FileServers(LanguageHost(folder, listOf(adapter(listOf("no-such-language-server"))), scope))
        val asked = servers.start(folder, "A.kt") as FileServers.Asked.Unavailable
        assertTrue("install the stand-in" in asked.reason, asked.reason)
        val state = servers.state(folder, "A.kt")
        assertEquals("unavailable", state.state)
        // state gives the same reason as its detail.
        assertEquals(asked.reason, state.detail)
        scope.cancel()
    }
}
