/*
 * Walks a new user through inline suggestions with the server command pointed at the script under
 * stubs and run with node. The steps are starting signed out, signing in with a device code,
 * getting a suggestion, reporting each outcome and signing out. A second test checks how
 * `/inline/suggest` rejects requests with no folder, a path outside the folder, a caret outside
 * the text, or a length that disagrees with the text. Both tests install with no release, so
 * nothing is downloaded.
 */
package com.altatix.completion.inline

import com.altatix.bridge.BridgeRun
import com.altatix.completion.inline.copilot.CopilotInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The jobs that talk to Copilot's server, here the stand-in in stubs/, as a new user goes through them. */
class InlineSessionTest {
    @Test
    fun `a new user signs in, gets a suggestion, reports what became of it and signs out`(@TempDir root: Path) {
        val folder = Files.createDirectories(root.resolve("project"))
        // Resolved against the working directory, so the test expects to run from the project
        // root.
        val standIn = Path.of("stubs/copilot-language-server.js").toAbsolutePath().toString()
        val command = listOf("node", standIn)
        BridgeRun(folder, root.resolve("home"), copilotCommand = command, install = noRelease(root)).use { run ->
            assertEquals("signed_out", run.post("/inline/start").json["state"].asString())
            val signIn = run.post("/inline/sign-in").json
            // The code is four capital letters, a dash and four more.
            assertTrue(Regex("[A-Z]{4}-[A-Z]{4}").matches(signIn["userCode"].asString()))
            assertTrue(signIn["verificationUri"].asString().startsWith("http"))
            val ready = run.post("/inline/finish-sign-in").json
            assertEquals("ready", ready["state"].asString())
            // The signed-in user comes back as the current system user's name.
            assertEquals(System.getProperty("user.name"), ready["user"].asString())

            // The current line begins as the one above it does, so the rest of that line is suggested.
            val text = "fun main() {\n    println(\"hello\")\n    pri"
            val answer = run.post("/inline/suggest", suggest("Main.kt", text, text.length)).json
            assertEquals("ok", answer["status"].asString())
            assertEquals(1, answer["suggestions"].size())
            val suggestion = answer["suggestions"][0]
            assertEquals("ntln(\"hello\")", suggestion["text"].asString())
            // Equal from and to means an insertion at the caret.
            assertEquals(listOf(text.length, text.length), listOf(suggestion["from"].asInt(), suggestion["to"].asInt()))

            val id = suggestion["id"].asString()
            // Each known outcome is accepted once, with a length of 3, and answered with 204.
            for (outcome in listOf("shown", "partial", "accepted", "dropped")) {
                assertEquals(204, run.post("/inline/outcome", mapOf("id" to id, "outcome" to outcome, "length" to 3)).status)
            }
            // An outcome outside the known set is refused and counted nowhere.
            assertEquals(400, run.post("/inline/outcome", mapOf("id" to id, "outcome" to "kept")).status)
            val counts = run.get("/inline/status").json["counts"]
            // Each outcome reported above is tallied exactly once; the list here is read in a
            // different order from the one posted.
            assertEquals(listOf(1, 1, 1, 1), listOf("shown", "accepted", "partial", "dropped").map { counts[it].asInt() })

            // A file left alone gets nothing, though its lines would match.
            val secret = "KEY=1\nKE"
            // A `.env` file gets an ok answer with no suggestions, even though its lines repeat.
            val env = run.post("/inline/suggest", suggest(".env", secret, secret.length)).json
            assertEquals("ok", env["status"].asString())
            assertEquals(0, env["suggestions"].size())

            assertEquals("signed_out", run.post("/inline/sign-out").json["state"].asString())
        }
    }

    @Test
    fun `suggest needs a folder, asks again for a text it cannot hold and refuses a file or caret outside`(@TempDir root: Path) {
        BridgeRun(null, root, install = noRelease(root)).use { run ->
            assertEquals(409, run.post("/inline/suggest", suggest("a.kt", "x", 0)).status)
        }
        BridgeRun(root, root, install = noRelease(root)).use { run ->
            assertEquals(400, run.post("/inline/suggest", suggest("../a.kt", "x", 0)).status)
            // Offset 2 lies past the end of the one-character text.
            assertEquals(400, run.post("/inline/suggest", suggest("a.kt", "x", 2)).status)
            // A declared length of 5 does not match the one-character text, so the bridge asks for
            // a resync instead of failing.
            val astray = mapOf("buffer" to BridgeRun.buffer("a.kt", "x") + ("length" to 5), "offset" to 0)
            assertEquals("resync", run.post("/inline/suggest", astray).json["status"].asString())
        }
    }

    /**
     * A release of null makes the install report the machine as unsupported, so nothing is
     * downloaded.
     */
    private fun noRelease(root: Path) = CopilotInstall(root.resolve("copilot"), release = null)

    private fun suggest(file: String, text: String, offset: Int) =
        mapOf("buffer" to BridgeRun.buffer(file, text), "offset" to offset)
}
