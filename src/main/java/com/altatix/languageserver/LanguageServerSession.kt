package com.altatix.languageserver

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext

/** SKELETON: helper A fills the bodies. */
class LanguageServerSession private constructor(private val options: SessionOptions) {
    val status: StateFlow<SessionStatus> get() = TODO()
    val readiness: StateFlow<Readiness> get() = TODO()
    val features: ServerFeatures get() = TODO()

    suspend fun awaitReady(patience: Duration, settle: Duration): Unit = TODO()
    suspend fun sync(uri: String, languageId: String, text: String): SyncedDocument = TODO()
    suspend fun completion(at: SyncedDocument, position: Position, context: CompletionContext): CompletionAnswer = TODO()
    suspend fun resolve(item: CompletionItem): CompletionItem = TODO()
    suspend fun signatureHelp(at: SyncedDocument, position: Position, context: SignatureHelpContext): SignatureHelp? = TODO()
    suspend fun hover(at: SyncedDocument, position: Position): Hover? = TODO()
    suspend fun documentHighlight(at: SyncedDocument, position: Position): List<DocumentHighlight> = TODO()
    suspend fun inlineCompletion(at: SyncedDocument, position: Position, invoked: Boolean, formatting: FormattingOptions): List<InlineCompletionItem> = TODO()
    suspend fun notify(method: String, params: Any): Unit = TODO()
    suspend fun executeCommand(command: String, arguments: List<Any?>, timeout: Duration = options.limits.toolCallTimeout): Any? = TODO()
    suspend fun <R : Any> request(method: ServerMethod<R>, params: Any): R? = TODO()
    suspend fun close(): Unit = TODO()

    /** A document as last synced: the requests about it fail as stale once it is synced again. */
    class SyncedDocument internal constructor(val uri: String, val version: Int)

    /** A completion answer from either of its shapes. */
    class CompletionAnswer(val items: List<CompletionItem>, val incomplete: Boolean)

    companion object {
        suspend fun launch(owner: CoroutineScope, options: SessionOptions): LanguageServerSession = TODO()
    }
}
