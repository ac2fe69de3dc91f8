/*
 * Starts a local HTTP server that hands editor requests to the completion, inline-suggestion and
 * cache parts. The command line becomes Settings. Bridge then builds each part in the order its
 * constructor needs them, from the language host and index through recents, completion and
 * Copilot's server. serve registers every route through route, which checks the exact path and
 * method, runs the handler under runBlocking on a pooled thread and writes the result as JSON.
 * Failures become JSON error bodies with a status code.
 */
package com.altatix.bridge

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.Json
import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.InlineOutcomeRequest
import com.altatix.client.request.InlineSuggestRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.completion.CompletionException
import com.altatix.completion.DefaultCompletionManager
import com.altatix.completion.Recents
import com.altatix.completion.inline.DefaultInlineManager
import com.altatix.completion.inline.copilot.CopilotInstall
import com.altatix.completion.inline.copilot.CopilotServer
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.notification.Notifier
import com.altatix.workspace.CodeIndex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException

/** What the bridge is started with; see [parse]. */
class Settings(
    /** The open folder; without one every request answers 409. */
    val folder: Path?,
    val port: Int = 8787,
    /** Where the disk cache and Copilot's server are kept. */
    val home: Path = Path.of(System.getProperty("user.home"), ".completion-bridge"),
    /** Replaces the installed Copilot server's command line. */
    val copilotCommand: List<String>? = null,
) {
    companion object {
        /** Reads `--folder DIR`, `--port N`, `--home DIR` and `--copilot-command "..."`. */
        fun parse(args: Array<String>): Settings {
            // Arguments are paired in order, so `--folder /src --port` gives "--folder" to "/src"
            // and "--port" to "" (a last key with no value gets ""). A repeated key keeps its
            // later value. An empty port value makes toInt below throw.
            val given = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
            val unknown = given.keys - setOf("--folder", "--port", "--home", "--copilot-command")
            require(unknown.isEmpty()) { "Unknown settings: ${unknown.joinToString()}." }
            // Built only to read the constructor's default port and home, so those defaults live
            // in one place.
            val defaults = Settings(folder = null)
            return Settings(
                folder = given["--folder"]?.let { Path.of(it).toAbsolutePath().normalize() },
                port = given["--port"]?.toInt() ?: defaults.port,
                home = given["--home"]?.let { Path.of(it).toAbsolutePath() } ?: defaults.home,
                copilotCommand = given["--copilot-command"]?.split(' ')?.filter { it.isNotBlank() },
            )
        }
    }
}

/** The bridge's parts, created and joined in the order the start needs them. */
class Bridge internal constructor(
    settings: Settings,
    scope: CoroutineScope,
    install: CopilotInstall = CopilotInstall(settings.home.resolve("copilot")),
) {
    /**
     * Later parts take host::folder rather than the folder itself, so they always read the host's
     * current folder.
     */
    private val host = LanguageHost(settings.folder, LanguageAdapter.all, scope)
    private val index = CodeIndex(host::folder)
    private val caches = CacheRegistry()
    /**
     * Registering the recents space with the registry is what makes it appear in GET /caches and
     * lets /caches/empty clear it.
     */
    private val recents = Recents(Recents.space(DiskCache(settings.home.resolve("cache"))), scope).also { it.register(caches) }
    private val completion = DefaultCompletionManager(host, index, recents)
    /**
     * A given command is wrapped in a lambda that always returns that same list; with none the
     * lambda is null and the server uses its install's own command line.
     */
    private val copilot = CopilotServer(install, host::folder, Notifier(), scope, settings.copilotCommand?.let { command -> { command } })
    private val inline = DefaultInlineManager(host::folder, copilot)

    /** Serves the routes on 127.0.0.1 at [port]; 0 takes any free port. */
    fun serve(port: Int): HttpServer {
        // Bound to loopback, so only this machine can connect; a backlog of 0 lets the system
        // choose it.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // Each exchange runs on its own pooled thread, because route blocks that thread with
        // runBlocking until the handler finishes.
        server.executor = Executors.newCachedThreadPool()
        server.route("POST", "/completion/complete") { completion.complete(it.read<CompletionRequest>()) }
        server.route("POST", "/completion/resolve") { completion.resolve(it.read<CompletionResolveRequest>()) }
        server.route("POST", "/completion/chosen") { completion.chosen(it.read<CompletionChosenRequest>()) }
        server.route("POST", "/completion/signature") { completion.signature(it.read<SignatureRequest>()) }
        server.route("POST", "/completion/hover") { completion.hover(it.read<HoverRequest>()) }
        server.route("POST", "/completion/highlights") { completion.highlights(it.read<HighlightRequest>()) }
        server.route("GET", "/inline/status") { inline.status() }
        server.route("POST", "/inline/install") { inline.install() }
        server.route("POST", "/inline/start") { inline.start() }
        server.route("POST", "/inline/sign-in") { inline.signIn() }
        server.route("POST", "/inline/finish-sign-in") { inline.finishSignIn() }
        server.route("POST", "/inline/sign-out") { inline.signOut() }
        server.route("POST", "/inline/suggest") { inline.suggest(it.read<InlineSuggestRequest>()) }
        server.route("POST", "/inline/outcome") { inline.outcome(it.read<InlineOutcomeRequest>()) }
        server.route("GET", "/caches") { caches.reports() }
        // Takes a bare JSON object rather than a request class; a name the registry lacks becomes
        // a 404 through route's error handling.
        server.route("POST", "/caches/empty") {
            val name = Json.mapper.readTree(it.requestBody).path("name").asString()
            if (!caches.empty(name)) throw CompletionException(404, "There is no cache called $name.")
        }
        server.start()
        return server
    }

    /**
     * Answers [path] with what [answer] gives, as JSON (nothing for Unit). A [CompletionException] answers its
     * status with its message, and a body that does not parse answers 400.
     */
    private fun HttpServer.route(method: String, path: String, answer: suspend (HttpExchange) -> Any) {
        // createContext matches every path that starts with the given one, so the exact-path check
        // below turns `/caches/other` into a 404 rather than an answer from `/caches`.
        createContext(path) { exchange ->
            exchange.use {
                val (status, body) = try {
                    when {
                        exchange.requestURI.path != path -> throw CompletionException(404, "There is no route ${exchange.requestURI.path}.")
                        exchange.requestMethod != method -> throw CompletionException(405, "$path takes $method.")
                    }
                    // Reached only after both checks pass; the handler may suspend, and
                    // runBlocking keeps this thread until it returns.
                    200 to runBlocking { answer(exchange) }
                } catch (failed: CompletionException) {
                    failed.status to mapOf("error" to failed.message)
                } catch (unreadable: JacksonException) {
                    // Catches malformed or mistyped request bodies from read, so a bad body
                    // answers 400 rather than 500.
                    400 to mapOf("error" to "The request does not read: ${unreadable.originalMessage}")
                } catch (failed: Exception) {
                    // Any other failure is logged to stderr and answered 500, with the message or,
                    // when there is none, the exception's text.
                    System.err.println("Bridge: $path failed: $failed")
                    500 to mapOf("error" to (failed.message ?: failed.toString()))
                }
                // Error bodies are maps, so only a successful handler that returns Unit gets here;
                // it answers 204 with no body, which the -1 length signals.
                if (body == Unit) {
                    exchange.sendResponseHeaders(204, -1)
                } else {
                    val bytes = Json.mapper.writeValueAsBytes(body)
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    // The length is the byte count of the encoded JSON, not its character count,
                    // so the header stays correct for non-ASCII text.
                    exchange.sendResponseHeaders(status, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
        }
    }

    /**
     * reified lets each route name its request class through the type argument; Jackson fills
     * Kotlin defaults for absent fields.
     */
    private inline fun <reified T : Any> HttpExchange.read(): T = Json.mapper.readValue(requestBody, T::class.java)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val settings = Settings.parse(args)
            // SupervisorJob keeps one failed child coroutine from cancelling the others that share
            // the scope.
            val bridge = Bridge(settings, CoroutineScope(SupervisorJob() + Dispatchers.Default))
            // With port 0 the system picks a free port, and server.address.port below reports that
            // port.
            val server = bridge.serve(settings.port)
            System.err.println(
                "Completion bridge on http://127.0.0.1:${server.address.port}, folder ${settings.folder ?: "none"}",
            )
        }
    }
}
