/*
 * Starts a real bridge in-process on a loopback port and talks to it over HTTP with JSON bodies,
 * the way the editor does. `post` and `get` build the request URI from the port the server
 * actually bound and parse each reply into a status and a JSON tree. `close` stops the server and
 * then cancels the coroutine scope the bridge runs in, so each run must be used in a `use` block.
 */
package com.altatix.bridge

import com.altatix.client.Json
import com.altatix.completion.inline.copilot.CopilotInstall
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import tools.jackson.databind.JsonNode

/** A bridge wired and served as `main` does it, on a free port of 127.0.0.1, asked over HTTP as the editor asks. */
internal class BridgeRun(
    folder: Path?,
    home: Path,
    copilotCommand: List<String>? = null,
    install: CopilotInstall = CopilotInstall(home.resolve("copilot")),
) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val bridge = Bridge(Settings(folder, 0, home, copilotCommand), scope, install)
    /**
     * Port 0 lets the system choose a free port; `uri` reads the bound port back from the server's
     * address.
     */
    private val server = bridge.serve(0)
    private val http = HttpClient.newHttpClient()

    class Answer(val status: Int, val json: JsonNode)

    /**
     * The body defaults to an empty JSON object, for jobs that take no arguments.
     */
    fun post(path: String, body: Any = emptyMap<String, Any>()): Answer =
        send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofByteArray(Json.mapper.writeValueAsBytes(body))))

    fun get(path: String): Answer = send(HttpRequest.newBuilder(uri(path)).GET())

    private fun uri(path: String) = URI("http://127.0.0.1:${server.address.port}$path")

    private fun send(request: HttpRequest.Builder): Answer {
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // An empty body, such as a 204 reply, is read as `{}`, so every Answer still carries a
        // JSON object.
        return Answer(response.statusCode(), Json.mapper.readTree(response.body().ifEmpty { "{}" }))
    }

    override fun close() {
        // The server stops first so no new request reaches the bridge after its scope is
        // cancelled.
        server.stop(0)
        scope.cancel()
    }

    companion object {
        /** A whole-text buffer sync of [file] holding [text]. */
        fun buffer(file: String, text: String, version: Int = 1, owner: String = "tab") =
            mapOf("owner" to owner, "file" to file, "version" to version, "text" to text, "length" to text.length)
    }
}
