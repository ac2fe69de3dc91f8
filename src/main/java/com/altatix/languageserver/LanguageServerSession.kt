/*
 * Spawns a language server process and speaks JSON-RPC with it through lsp4j, from the initialize
 * handshake through typed requests to shutdown. Launch starts the process and runs initialize,
 * which builds the method table, starts a reader thread and a watch on the owner scope, records
 * the server's features and marks the session READY. Documents get numbered versions from sync,
 * and every request about a position passes through about, which checks that version before and
 * after the answer. Messages from the server reach the inner Client, which stamps lastHeard and
 * turns progress into readiness for awaitReady. Every way the session ends goes through ended,
 * which may run more than once.
 */
package com.altatix.languageserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.lang.ProcessBuilder.Redirect
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemCapabilities
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlineCompletionCapabilities
import org.eclipse.lsp4j.InlineCompletionContext
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.InlineCompletionList
import org.eclipse.lsp4j.InlineCompletionTriggerKind
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureInformationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One language server process and the JSON-RPC conversation with it over its stdin and stdout.
 *
 * The answers to LSP requests, and to the extra [SessionOptions.methods], come back typed; whatever the
 * server sends on its own reaches the session as Gson JSON. The process ends when the session is closed,
 * and when the scope it was launched in ends.
 */
class LanguageServerSession private constructor(
    private val options: SessionOptions,
    private val process: Process,
) {
    /**
     * Goes from STARTING to READY when initialize succeeds and to CLOSED in ended; requests
     * consult it through closedCheck.
     */
    private val mutableStatus = MutableStateFlow(SessionStatus(SessionStatus.Phase.STARTING))
    val status: StateFlow<SessionStatus> = mutableStatus

    /**
     * Busy while any work-done progress token is open.
     */
    private val mutableReadiness = MutableStateFlow(Readiness(busy = false))
    val readiness: StateFlow<Readiness> = mutableReadiness

    /**
     * The constructor is private and launch returns only after initialize has set this, so every
     * session a caller holds has its features.
     */
    lateinit var features: ServerFeatures
        private set

    /**
     * Both are set in initialize; ended can run before watch exists, which is why it checks
     * isInitialized.
     */
    private lateinit var remote: RemoteEndpoint
    private lateinit var watch: Job

    /** The title of each work-done progress the server has begun and not ended, by its token. */
    private val work = ConcurrentHashMap<String, String>()

    /**
     * Written by the reader thread on every message from the server and read by awaitReady on
     * another thread, hence volatile.
     */
    @Volatile
    private var lastHeard = TimeSource.Monotonic.markNow()

    /** Requests sent and not answered, failed at once when the process ends. */
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()

    /**
     * The version and full text last sent for each uri; the syncing lock makes each sync's read,
     * version bump and send one step, so versions rise by one in the order the server receives
     * them.
     */
    private val documents = ConcurrentHashMap<String, Document>()
    private val syncing = Mutex()

    private class Document(val version: Int, val text: String)

    /**
     * Waits until the server is initialized and reports no work in progress, then until it has been quiet
     * [settle] long; TIMEOUT after [patience].
     */
    suspend fun awaitReady(patience: Duration, settle: Duration) {
        // One deadline covers the whole wait; when it passes withTimeoutOrNull gives null, which
        // becomes TIMEOUT.
        withTimeoutOrNull(patience) {
            status.first { it.phase != SessionStatus.Phase.STARTING }
            // If the session ended instead of becoming READY, this fails as CLOSED rather than
            // waiting on readiness.
            closedCheck()
            while (true) {
                readiness.first { !it.busy }
                // With settle 500 ms and the last message 200 ms ago, it sleeps 300 ms and checks
                // again; a message in between pushes the next check further out.
                val quiet = lastHeard.elapsedNow()
                if (quiet >= settle && !readiness.value.busy) break
                delay(settle - quiet)
            }
        } ?: throw LanguageServerFailure(
            LanguageServerFailure.Kind.TIMEOUT,
            "The language server was not ready within $patience",
        )
    }

    /** Opens the document the first time, then sends its whole text with the next version when it changed. */
    suspend fun sync(uri: String, languageId: String, text: String): SyncedDocument = syncing.withLock {
        closedCheck()
        val known = documents[uri]
        when {
            // The first sync opens the document as version 1.
            known == null -> {
                documents[uri] = Document(1, text)
                send("textDocument/didOpen", DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text)))
            }
            // A changed text goes as one change event without a range, which LSP reads as the
            // whole new text: "a" synced as version 1 and then "ab" gives version 2.
            known.text != text -> {
                val version = known.version + 1
                documents[uri] = Document(version, text)
                send("textDocument/didChange", DidChangeTextDocumentParams(
                    VersionedTextDocumentIdentifier(uri, version),
                    listOf(TextDocumentContentChangeEvent(text)),
                ))
            }
        }
        // Text equal to the last sync sends nothing and keeps the version, so SyncedDocuments
        // taken earlier stay current.
        SyncedDocument(uri, documents.getValue(uri).version)
    }

    suspend fun completion(at: SyncedDocument, position: Position, context: CompletionContext): CompletionAnswer {
        // Checked before anything is sent, so a server without a completionProvider fails as
        // UNSUPPORTED without a round trip.
        supported(features.completion != null, "complete code")
        val answer: Either<List<CompletionItem>?, CompletionList?>? = about(at, position) {
            call("textDocument/completion", CompletionParams(TextDocumentIdentifier(at.uri), position, context))
        }
        // A null answer or a bare list counts as complete; only the CompletionList shape carries
        // isIncomplete.
        return when {
            answer == null -> CompletionAnswer(emptyList(), incomplete = false)
            answer.isLeft -> CompletionAnswer(answer.left.orEmpty(), incomplete = false)
            else -> CompletionAnswer(answer.right?.items.orEmpty(), answer.right?.isIncomplete == true)
        }
    }

    suspend fun resolve(item: CompletionItem): CompletionItem {
        supported(features.completion?.resolve == true, "resolve completion items")
        // A null answer keeps the item as it was.
        return call("completionItem/resolve", item) ?: item
    }

    suspend fun signatureHelp(at: SyncedDocument, position: Position, context: SignatureHelpContext): SignatureHelp? {
        supported(features.signatureHelp != null, "give signature help")
        return about(at, position) {
            call("textDocument/signatureHelp", SignatureHelpParams(TextDocumentIdentifier(at.uri), position, context))
        }
    }

    suspend fun hover(at: SyncedDocument, position: Position): Hover? {
        supported(features.hover, "hover")
        return about(at, position) { call("textDocument/hover", HoverParams(TextDocumentIdentifier(at.uri), position)) }
    }

    suspend fun documentHighlight(at: SyncedDocument, position: Position): List<DocumentHighlight> {
        supported(features.documentHighlight, "highlight")
        return about(at, position) {
            call<List<DocumentHighlight>>(
                "textDocument/documentHighlight",
                DocumentHighlightParams(TextDocumentIdentifier(at.uri), position),
            )
        }.orEmpty()
    }

    /** Inline completion, with the editor's [formatting] that Copilot's server reads beside the LSP params. */
    suspend fun inlineCompletion(
        at: SyncedDocument,
        position: Position,
        invoked: Boolean,
        formatting: FormattingOptions,
    ): List<InlineCompletionItem> {
        // Invoked tells the server the user asked explicitly; Automatic means it was asked while
        // typing.
        val kind = if (invoked) InlineCompletionTriggerKind.Invoked else InlineCompletionTriggerKind.Automatic
        // A plain map instead of lsp4j's params class lets formattingOptions travel beside the
        // standard fields; the request goes out whatever capabilities the server reported.
        val params = mapOf(
            "textDocument" to TextDocumentIdentifier(at.uri),
            "position" to position,
            "context" to InlineCompletionContext(kind),
            "formattingOptions" to mapOf("tabSize" to formatting.tabSize, "insertSpaces" to formatting.isInsertSpaces),
        )
        val answer: Either<List<InlineCompletionItem>?, InlineCompletionList?>? =
            about(at, position) { call("textDocument/inlineCompletion", params) }
        // Same shapes as completion: a null answer gives no items, either shape gives its own.
        return if (answer == null) emptyList() else if (answer.isLeft) answer.left.orEmpty() else answer.right?.items.orEmpty()
    }

    suspend fun notify(method: String, params: Any) {
        // Not taken under the syncing lock, so a notification can reach the server between two
        // document updates.
        closedCheck()
        send(method, params)
    }

    /**
     * A per-call timeout overrides the limits' request timeout; the answer comes back untyped.
     */
    suspend fun executeCommand(command: String, arguments: List<Any?>, timeout: Duration = options.limits.requestTimeout): Any? =
        call<Any>("workspace/executeCommand", ExecuteCommandParams(command, arguments), timeout)

    /** One of the extra [SessionOptions.methods], its answer read as the method's result type. */
    suspend fun <R : Any> request(method: ServerMethod<R>, params: Any): R? =
        call<Any>(method.name, params)?.let(method.result::cast)

    /** Asks the server to shut down and exit, and ends the process if it has not within the limits' time. */
    suspend fun close() {
        // A second close, or a close after the process has ended, returns at once.
        if (status.value.phase == SessionStatus.Phase.CLOSED) return
        try {
            // The shutdown request, the exit notification and the wait for the process share one
            // deadline of the limits' shutdownTimeout.
            withTimeout(options.limits.shutdownTimeout) {
                call<Any>("shutdown", null)
                send("exit", null)
                process.onExit().await()
            }
        } catch (_: LanguageServerFailure) {
        } catch (_: TimeoutCancellationException) {
        } finally {
            // Whether the server obeyed, answered with an error or ran out of time, ended marks
            // the session CLOSED and destroys the process.
            ended()
        }
    }

    /** A document as last synced: the requests about it fail as stale once it is synced again. */
    class SyncedDocument internal constructor(val uri: String, val version: Int)

    /** A completion answer from either of its shapes. */
    class CompletionAnswer(val items: List<CompletionItem>, val incomplete: Boolean)

    private fun supported(has: Boolean, what: String) {
        if (!has) throw LanguageServerFailure(LanguageServerFailure.Kind.UNSUPPORTED, "The language server does not $what")
    }

    private fun closedCheck() {
        if (status.value.phase == SessionStatus.Phase.CLOSED) throw closed()
    }

    /**
     * Builds a new exception each time, so each failure carries its own stack trace.
     */
    private fun closed() = LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "The language server has stopped")

    /** Runs a request about [at] only while it is the latest sync and [position] lies in its text. */
    private suspend fun <T> about(at: SyncedDocument, position: Position, ask: suspend () -> T): T {
        // Checked first, so a request about a stale SyncedDocument never reaches the server.
        current(at)
        val text = documents.getValue(at.uri).text
        val lines = text.split('\n')
        val line = lines.getOrNull(position.line)?.removeSuffix("\r")
        if (line == null || position.character < 0 || position.character > line.length) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.INVALID_POSITION,
                "Line ${position.line}, character ${position.character} lies outside the document",
            )
        }
        // Checked again after the answer: if sync ran while the request was out, the answer
        // describes an older text and fails as STALE_DOCUMENT.
        return ask().also { current(at) }
    }

    private fun current(at: SyncedDocument) {
        // A uri never synced fails here too, since its lookup gives null.
        if (documents[at.uri]?.version != at.version) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.STALE_DOCUMENT,
                "${at.uri} was synced again after version ${at.version}",
            )
        }
    }

    private fun send(method: String, params: Any?) {
        try {
            // Any runtime exception from writing the message becomes a CLOSED failure.
            remote.notify(method, params)
        } catch (e: RuntimeException) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "The language server could not be told $method: ${e.message}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> call(method: String, params: Any?, timeout: Duration = options.limits.requestTimeout): T? {
        closedCheck()
        val future = try {
            remote.request(method, params)
        } catch (e: RuntimeException) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "The language server could not be asked $method: ${e.message}")
        }
        // Registered so ended can fail it at once if the process stops while the request waits.
        pending += future
        return try {
            // The cast to T is unchecked, so an answer of another type shows up only where the
            // caller uses it.
            withTimeout(timeout) { future.await() } as T?
        } catch (_: TimeoutCancellationException) {
            throw LanguageServerFailure(LanguageServerFailure.Kind.TIMEOUT, "$method got no answer within $timeout")
        } catch (e: ResponseErrorException) {
            // An error response keeps the server's error code in the failure.
            throw LanguageServerFailure(LanguageServerFailure.Kind.REMOTE, "$method failed: ${e.responseError.message}", e.responseError.code)
        } finally {
            // Removed whatever the outcome, so pending holds only requests still waiting.
            pending -= future
        }
    }

    /** Marks the session closed, fails what waits for an answer and ends the process. */
    private fun ended() {
        // Close, the reader thread, the watch and a failed initialize can all call this, sometimes
        // more than once; each repeat acts on an already closed session, completed futures and a
        // destroyed process.
        mutableStatus.value = SessionStatus(SessionStatus.Phase.CLOSED)
        // A caller waiting in call gets the CLOSED failure instead of waiting out its timeout.
        pending.forEach { it.completeExceptionally(closed()) }
        process.destroy()
        // Cancelling the watch ends its job in the owner scope; its finally calls ended once more.
        if (::watch.isInitialized) watch.cancel()
    }

    /** What the server asks of the client: its settings, and acknowledgements of progress and registration. */
    private inner class Client : Endpoint {
        override fun request(method: String, parameter: Any?): CompletableFuture<*> {
            // Any message from the server counts as activity, restarting awaitReady's quiet
            // period.
            lastHeard = TimeSource.Monotonic.markNow()
            // Settings requests are answered from the options, progress and registration requests
            // are acknowledged with null, and anything else gets MethodNotFound so the server is
            // not left waiting.
            return when (method) {
                "workspace/configuration" -> CompletableFuture.completedFuture(configuration(parameter))
                "window/workDoneProgress/create", "client/registerCapability", "client/unregisterCapability" ->
                    CompletableFuture.completedFuture(null)
                else -> CompletableFuture.failedFuture<Any>(ResponseErrorException(
                    ResponseError(ResponseErrorCode.MethodNotFound, "Unsupported request $method", null),
                ))
            }
        }

        override fun notify(method: String, parameter: Any?) {
            lastHeard = TimeSource.Monotonic.markNow()
            // Notifications arrive on the reader thread, so onNotification runs there and reading
            // pauses until it returns.
            if (method == "\$/progress") progress(parameter as? JsonObject) else options.onNotification(method, parameter)
        }
    }

    /** One answer per asked item: the settings under its section, all of them without one. */
    private fun configuration(parameter: Any?): List<Any?> {
        // Without an items array the answer is an empty list.
        val items = (parameter as? JsonObject)?.get("items") as? JsonArray ?: return emptyList()
        return items.map { item ->
            val section = (item as? JsonObject)?.get("section")?.takeIf(JsonElement::isJsonPrimitive)?.asString
            // A dotted section walks nested maps: settings {"go": {"vet": true}} give true for
            // "go.vet", the inner map for "go", and null for "go.x" or for any key under a value
            // that is not a map.
            if (section == null) options.settings
            else section.split('.').fold<String, Any?>(options.settings) { at, key -> (at as? Map<*, *>)?.get(key) }
        }
    }

    private fun progress(params: JsonObject?) {
        // The token must be a JSON primitive; a numeric token is read as its string form.
        val token = params?.get("token")?.takeIf(JsonElement::isJsonPrimitive)?.asString ?: return
        val value = params.get("value") as? JsonObject ?: return
        // Report values and unknown kinds return here without touching readiness.
        when (value.get("kind")?.takeIf(JsonElement::isJsonPrimitive)?.asString) {
            "begin" -> work[token] = value.get("title")?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty()
            "end" -> work.remove(token)
            else -> return
        }
        // Readiness is rebuilt from the open tokens; task is the title of one of them, since the
        // map keeps no order.
        mutableReadiness.value = Readiness(busy = work.isNotEmpty(), task = work.values.lastOrNull())
    }

    private suspend fun initialize(owner: CoroutineScope) {
        // lsp4j's standard method table, with the extra methods added as requests so their answers
        // are parsed as each method's result class.
        val methods = ServiceEndpoints.getSupportedMethods(LanguageServer::class.java).toMutableMap()
        options.methods.forEach { methods[it.name] = JsonRpcMethod.request(it.name, it.result, Any::class.java) }
        val handler = MessageJsonHandler(methods)
        // The handler and the endpoint refer to each other: the handler asks the endpoint which
        // method an incoming response answers, to know which type to parse it as.
        remote = RemoteEndpoint(StreamMessageConsumer(process.outputStream, handler), Client())
        remote.jsonHandler = handler
        handler.methodProvider = remote
        val producer = StreamMessageProducer(process.inputStream, handler)
        // A daemon thread never keeps the JVM alive; when the server's output ends or can no
        // longer be read, ended closes the session.
        thread(isDaemon = true, name = "language server ${options.serverCommand.argv.first()}") {
            try {
                producer.listen(remote)
            } catch (_: RuntimeException) {
            }
            ended()
        }
        // This job only waits for the owner scope to be cancelled and then ends the session, which
        // ties the process's life to that scope.
        watch = owner.launch {
            try {
                awaitCancellation()
            } finally {
                ended()
            }
        }

        val folder = options.serverCommand.folder
        val params = InitializeParams().apply {
            // Tells the server which process is its client.
            processId = ProcessHandle.current().pid().toInt()
            // rootUri and the single workspace folder name the same folder; a root path has no
            // file name and is named "/".
            @Suppress("DEPRECATION")
            rootUri = folder.toUri().toString()
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), folder.fileName?.toString() ?: "/"))
            initializationOptions = options.initializationOptions
            capabilities = capabilities()
        }
        // A failed or empty initialize ends the session before the failure propagates, so the
        // process does not outlive the launch.
        val result = try {
            call<InitializeResult>("initialize", params) ?: throw LanguageServerFailure(
                LanguageServerFailure.Kind.REMOTE,
                "The language server answered initialize with nothing",
            )
        } catch (failure: LanguageServerFailure) {
            ended()
            throw failure
        }
        val given = result.capabilities
        // Completion and signature help count as present when the server gives their options, with
        // missing character lists read as empty; hover and highlight are either a boolean or an
        // options object, and options or true count as support.
        features = ServerFeatures(
            completion = given.completionProvider?.let {
                ServerFeatures.Completion(it.triggerCharacters.orEmpty().toSet(), it.resolveProvider == true)
            },
            signatureHelp = given.signatureHelpProvider?.let {
                ServerFeatures.SignatureHelp(it.triggerCharacters.orEmpty().toSet(), it.retriggerCharacters.orEmpty().toSet())
            },
            hover = given.hoverProvider.let { it != null && (it.isRight || it.left == true) },
            documentHighlight = given.documentHighlightProvider.let { it != null && (it.isRight || it.left == true) },
        )
        // initialized follows the initialize answer, then the settings are pushed once.
        send("initialized", InitializedParams())
        send("workspace/didChangeConfiguration", DidChangeConfigurationParams(options.settings))
        // READY is set last, so awaitReady and LanguageHost only see a session whose features are
        // set.
        mutableStatus.value = SessionStatus(SessionStatus.Phase.READY)
    }

    private fun capabilities(): ClientCapabilities {
        // Markdown is listed first, as the preferred format.
        val formats = listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)
        val text = TextDocumentClientCapabilities().apply {
            // The true argument announces snippet support; resolveSupport lets the server leave
            // documentation, detail and additional edits to completionItem/resolve.
            completion = CompletionCapabilities(CompletionItemCapabilities(true).apply {
                documentationFormat = formats
                labelDetailsSupport = true
                resolveSupport = CompletionItemResolveSupportCapabilities(listOf("documentation", "detail", "additionalTextEdits"))
            }).apply { contextSupport = true }
            signatureHelp = SignatureHelpCapabilities(SignatureInformationCapabilities(formats), false).apply { contextSupport = true }
            hover = HoverCapabilities(formats, false)
            documentHighlight = DocumentHighlightCapabilities()
            inlineCompletion = InlineCompletionCapabilities()
        }
        val workspace = WorkspaceClientCapabilities().apply {
            configuration = true
            workspaceFolders = true
            didChangeConfiguration = DidChangeConfigurationCapabilities()
        }
        // workDoneProgress makes the server send the $/progress notifications behind readiness;
        // there are no experimental capabilities.
        return ClientCapabilities(workspace, text, WindowClientCapabilities().apply { workDoneProgress = true }, null)
    }

    companion object {
        /** Starts the server in [options]' folder and initializes it; the process lives no longer than [owner]. */
        suspend fun launch(owner: CoroutineScope, options: SessionOptions): LanguageServerSession {
            val command = options.serverCommand
            val process = try {
                // Starting a process blocks, so it runs on the IO dispatcher where cancellation
                // can interrupt it.
                runInterruptible(Dispatchers.IO) {
                    // The server's stderr is inherited, so its log lines go to this process's
                    // stderr, while stdin and stdout stay piped for JSON-RPC.
                    ProcessBuilder(command.argv).directory(command.folder.toFile()).redirectError(Redirect.INHERIT).start()
                }
            } catch (e: IOException) {
                // A program that cannot be run, or a missing folder, fails as CLOSED.
                throw LanguageServerFailure(LanguageServerFailure.Kind.CLOSED, "${command.argv.first()} could not be started: ${e.message}")
            }
            // If initialize fails, its failure propagates after ended has stopped the process.
            return LanguageServerSession(options, process).also { it.initialize(owner) }
        }
    }
}
