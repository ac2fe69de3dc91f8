package com.altatix.completion

import com.altatix.client.request.BufferSync
import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionItemResponse
import com.altatix.client.response.CompletionPlaceResponse
import com.altatix.client.response.CompletionResolveResponse
import com.altatix.client.response.CompletionResponse
import com.altatix.client.response.CompletionServerResponse
import com.altatix.client.response.CompletionSlotResponse
import com.altatix.client.response.HighlightResponse
import com.altatix.client.response.HighlightUseResponse
import com.altatix.client.response.HoverResponse
import com.altatix.client.response.SignatureItemResponse
import com.altatix.client.response.SignatureParameterResponse
import com.altatix.client.response.SignatureResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.completion.buffer.Buffer
import com.altatix.completion.buffer.BufferTooLarge
import com.altatix.completion.buffer.Buffers
import com.altatix.completion.buffer.Site
import com.altatix.completion.language.CompletionLanguage
import com.altatix.completion.language.CompletionLanguages
import com.altatix.completion.match.MatchCase
import com.altatix.completion.source.CompletionQuery
import com.altatix.completion.source.CompletionSource
import com.altatix.completion.source.FileServers
import com.altatix.completion.source.IndexSource
import com.altatix.completion.source.KeywordSource
import com.altatix.completion.source.LanguageServerSource
import com.altatix.completion.source.SourceAnswer
import com.altatix.completion.source.Tier
import com.altatix.languagehost.LanguageHost
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.workspace.CodeIndex
import java.nio.file.Path
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.DocumentHighlightKind
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpTriggerKind
import org.eclipse.lsp4j.SignatureInformation

/**
 * Completion, signature help, hover and highlights for the open folder,
 * from the language servers with the code index as fallback.
 */
class DefaultCompletionManager internal constructor(

    /** Host that currently owns the open folder. */
    private val host: LanguageHost,

    /** Code index, used for signatures and hover without a server. */
    private val index: CodeIndex,

    /** Counts of chosen items, used in ranking. */
    private val recents: Recents,

    /** Language servers for the open files. */
    internal val servers: FileServers = FileServers(host),

    /** Completion sources; each answers at its own tier. */
    private val sources: List<CompletionSource> = listOf(
        IndexSource(index),
        KeywordSource(),
        LanguageServerSource(servers),
    ),

    /** Buffers of the open files, as the client sent them. */
    private val buffers: Buffers = Buffers(),

    /** Maximum number of kept candidates per answer. */
    private val limit: Int = 400,
) : CompletionManager {

    /** Candidate lists kept for resolve; cleared when the folder changes. */
    private val lists = KeptLists()

    /**
     * Latest-only work, keyed per buffer owner and kind of request, so an
     * older answer cannot overwrite a newer one.
     */
    private val latest = Latest()

    /** The folder whose buffers and lists are held; a change drops both. */
    private val heldFor = AtomicReference<Path?>()

    /** A request's place resolved to its folder, file, language and buffer. */
    private class Place(
        val folder: Path,
        val file: String,
        val language: CompletionLanguage,
        val buffer: Buffer,
    )

    override suspend fun complete(request: CompletionRequest): CompletionResponse {
        val tier = Tier.of(request.tier)
            ?: throw CompletionException(400, "There is no completion tier called ${request.tier}.")
        val place = place(request.buffer, request.offset)
            ?: return CompletionResponse(status = "resync")
        val site = Site.at(place.buffer.text, request.offset, place.language)
        val query = CompletionQuery(
            folder = place.folder,
            file = place.file,
            language = place.language,
            buffer = place.buffer,
            site = site,
            trigger = request.trigger,
            again = request.again,
            case = MatchCase.of(request.matchCase),
        )
        // The key includes the tier, so instant and full completion for the same owner do not
        // supersede each other. A null result means newer work under this key took over.
        return latest.of("${request.buffer.owner}/${tier.id}") { answer(tier, query) }
            ?: CompletionResponse(status = "superseded")
    }

    /**
     * Asks only the sources at this tier and returns their combined list. An instant
     * tier reports a language server state, while a full tier does not probe the
     * server separately.
     */
    private suspend fun answer(tier: Tier, query: CompletionQuery): CompletionResponse = coroutineScope {
        val asked = sources.filter { it.tier == tier }
        // Only the instant tier asks for the server state on its own.
        val standing = if (tier == Tier.INSTANT) async { servers.state(query.folder, query.file) } else null
        val produced = asked.map { source ->
            async { source to offered(source, query) }
        }.awaitAll()

        // Ties are broken by the count in this language and member-or-name
        // context.
        val context = "${query.language.id}:${if (query.site.member) MEMBER else NAME}"
        val chosen = recents.counts(query.folder.toString(), context)
        val suggesters = produced.flatMap { (source, answer) ->
            answer.candidates.map { it to source }
        }.toMap(IdentityHashMap())

        val ranked = Ranker.rank(
            candidates = produced.flatMap { it.second.candidates },
            text = query.buffer.text,
            caret = query.site.offset,
            case = query.case,
            chosen = chosen,
            limit = limit,
        )

        // The candidates and their suggesters are passed as parallel lists in ranked order, and
        // ids.id(tier, index) below uses the same positions.
        val ids = lists.keep(
            tier = tier,
            query = query,
            candidates = ranked.items.map { it.candidate },
            sources = ranked.items.map { suggesters.getValue(it.candidate) },
        )

        CompletionResponse(
            status = "ok",
            version = query.buffer.version,
            // The span begins at the word start.
            replaceFrom = query.site.from,
            items = ranked.items.mapIndexed { index, it ->
                item(ids.id(tier, index), it, suggesters.getValue(it.candidate).name)
            },
            incomplete = ranked.cut || produced.any { it.second.incomplete },
            language = query.language.title.ifEmpty { null },
            server = produced.firstNotNullOfOrNull { it.second.server } ?: standing?.await()
                ?: CompletionServerResponse("none"),
            // The language's accessor characters plus whatever a source added,
            // sorted so the answer does not depend on which source came back first.
            accessors = (query.language.accessors.map { it.last().toString() } +
                produced.flatMap { it.second.triggers }).distinct().sorted(),
            context = context,
        )
    }

    /**
     * Asks one source without letting failure cut off the answer. An
     * exception becomes an empty answer, so the other sources still answer.
     */
    private suspend fun offered(
        source: CompletionSource,
        query: CompletionQuery,
    ): SourceAnswer =
        try {
            source.complete(query) ?: SourceAnswer.NONE
        } catch (cancelled: CancellationException) {
            // Cancellation is not a failure of the source; it must propagate.
            throw cancelled
        } catch (failed: Exception) {
            System.err.println("Completion source ${source.name} failed in ${query.file}: $failed")
            SourceAnswer.NONE
        }

    /**
     * Builds the wire item for one ranked candidate. The filter text is sent
     * only when it differs from the label.
     */
    private fun item(id: String, ranked: Ranker.Ranked, source: String): CompletionItemResponse {
        val candidate = ranked.candidate
        return CompletionItemResponse(
            id = id,
            label = candidate.label,
            kind = candidate.kind,
            detail = candidate.detail,
            type = candidate.type,
            origin = candidate.origin,
            filter = candidate.filter.takeIf { it != candidate.label },
            source = source,
            ranking = ranked.rank,
            deprecated = candidate.deprecated,
            picks = candidate.preselect,
            replaceFrom = candidate.from,
            insertText = candidate.insert.text,
            slots = candidate.insert.slots.map { CompletionSlotResponse(it.from, it.to) },
            additionalEdits = candidate.edits,
            resolvable = candidate.resolvable,
            documentation = candidate.documentation,
        )
    }

    override suspend fun resolve(request: CompletionResolveRequest): CompletionResolveResponse {
        // Drops the kept lists first when the folder has changed.
        folder()
        // Returns an empty response when the id is unknown, including ids from lists dropped by a
        // folder change.
        val (candidate, source, query) = lists.find(request.file.trimStart('/'), request.id)
            ?: return CompletionResolveResponse()
        return source.resolve(candidate, query)
    }

    override suspend fun chosen(request: CompletionChosenRequest) {
        // A context that does not match, for example anything over 40 characters before the colon,
        // is not counted.
        if (!CONTEXT.matches(request.context)) return
        recents.chosen(folder().toString(), request.context, request.label)
    }

    override suspend fun signature(request: SignatureRequest): SignatureResponse {
        val place = place(request.buffer, request.offset)
            ?: return SignatureResponse(status = "resync")
        // Keyed apart from completion and hover, so an older signature cannot
        // overwrite a newer one.
        return latest.of("${request.buffer.owner}/signature") {
            // Order of fallbacks: server, then index, then an empty "ok" that still carries the
            // call triggers.
            signatureFromServer(place, request)
                ?: signatureFromIndex(place, request.offset)
                ?: SignatureResponse(
                    status = "ok",
                    rearm = CALL_TRIGGERS,
                )
        } ?: SignatureResponse(status = "superseded")
    }

    /**
     * Asks the language server for signature help at the place. `null` means
     * no signature information, so the caller falls back to the index.
     *
     * The trigger kind is a trigger character when the server registered the
     * typed one, a content change while the popup is showing, and invoked
     * otherwise.
     */
    private suspend fun signatureFromServer(place: Place, request: SignatureRequest): SignatureResponse? {
        val running = servers.ready(place.folder, place.file) ?: return null
        val session = running.server.session
        val feature = session.features.signatureHelp ?: return null
        val help = try {
            val at = session.sync(running.uri, running.languageId, place.buffer.text)
            // A trigger character is honored only when the server reported it for signature help.
            val triggered = request.trigger?.takeIf {
                // A retrigger character is also reported with kind TriggerCharacter. Characters
                // the server did not register fall through to ContentChange or Invoked.
                it in feature.triggerCharacters || it in feature.retriggerCharacters
            }
            val kind = when {
                triggered != null -> SignatureHelpTriggerKind.TriggerCharacter
                request.showing -> SignatureHelpTriggerKind.ContentChange
                else -> SignatureHelpTriggerKind.Invoked
            }
            // The second argument marks a retrigger, which is true while the popup is already
            // showing.
            val context = SignatureHelpContext(kind, request.showing).also {
                it.triggerCharacter = triggered
            }
            session.signatureHelp(at, place.buffer.positionOf(request.offset), context)
        } catch (failed: LanguageServerFailure) {
            return null
        }
        // When the help is null or holds only null signatures, the index is tried instead.
        if (help == null || help.signatures.orEmpty().filterNotNull().isEmpty()) return null

        val signatures = help.signatures.orEmpty().filterNotNull().map { signature(it, help) }
        // The check above guarantees at least one signature, so lastIndex is never below 0 and
        // coerceIn cannot get an empty range.
        val active = (help.activeSignature ?: 0).coerceIn(0, signatures.lastIndex)
        return SignatureResponse(
            status = "ok",
            signatures = signatures,
            active = active,
            source = "server",
            // The server's trigger and re-trigger characters for signature help
            // plus the call triggers.
            rearm = (feature.triggerCharacters + feature.retriggerCharacters + CALL_TRIGGERS).distinct().sorted(),
        )
    }

    /** Maps one LSP signature to the shapes visible on the wire. */
    private fun signature(signature: SignatureInformation, help: SignatureHelp): SignatureItemResponse {
        val label = signature.label.orEmpty()
        // Offset labels are used as given. A string label is searched for from
        // the end of the previous parameter, so repeated text maps to the right
        // occurrence.
        var searched = 0
        val parameters = signature.parameters.orEmpty().map { parameter ->
            val span = parameter.label?.let { shown ->
                (if (shown.isRight) {
                    shown.right.let { it.first to it.second }
                } else {
                    // Searching from the end of the previous parameter keeps repeated names apart.
                    // For "f(a, a)" the first "a" is found at 2, searching then continues from 3,
                    // and the second "a" is found at 5.
                    val found = label.indexOf(shown.left, searched)
                    if (found < 0) null else found to found + shown.left.length
                })
                    // A reversed span or one outside the label becomes an empty span.
                    ?.takeIf { (from, to) -> from in 0..to && to <= label.length }
            } ?: (0 to 0)
            // maxOf keeps the search from moving back after an offset label or an empty (0, 0)
            // span.
            searched = maxOf(searched, span.second)
            SignatureParameterResponse(span.first, span.second, Markup.of(parameter.documentation))
        }
        // The signature's own active parameter wins over the help's; an index
        // outside the parameters is dropped.
        val numbered = (signature.activeParameter ?: help.activeParameter)
            ?.takeIf { it in parameters.indices }
        return SignatureItemResponse(
            label = label,
            parameters = parameters,
            activeParameter = numbered,
            documentation = Markup.of(signature.documentation),
        )
    }

    /**
     * Builds a signature from the index when no server answered: the callable
     * definitions named at the call, in the place's language family, up to
     * [OVERLOADS] distinct signatures.
     */
    private suspend fun signatureFromIndex(place: Place, offset: Int): SignatureResponse? {
        val call = CallSite.at(place.buffer.text, offset, place.language) ?: return null
        val callables = runInterruptible(Dispatchers.IO) {
            index.definitions(call.name, place.file)
        }.filter {
            it.callable && CompletionLanguages.of(it.file).family == place.language.family
        }
        // The receiver is read at the end of the called name, which is the same way hover reads it
        // at the end of the word.
        val candidates = ownedFirst(callables, place, call.nameFrom + call.name.length)
            .asSequence().distinctBy { it.signature }.take(OVERLOADS).toList()
        if (candidates.isEmpty()) return null

        val signatures = candidates.map { callable ->
            val style = CompletionLanguages.of(callable.file).signatures
            // A callable without a parseable parameter list is shown with "()".
            val list = style.parameters(callable.signature, callable.name) ?: "()"
            val result = style.result(callable.signature, callable.name)
            val spans = style.split(list).map {
                // Ranges from split are inclusive and relative to the parameter list, and the
                // label starts with the name. For name "max" and list "(a, b)", the range 1..1
                // becomes the span 4 to 5, which is the "a" in "max(a, b)".
                SignatureParameterResponse(callable.name.length + it.first, callable.name.length + it.last + 1)
            }
            val tail = result?.let { ": $it" } ?: ""
            SignatureItemResponse(
                label = callable.name + list + tail,
                parameters = spans,
                // The argument at the caret is active only on overloads that
                // have that many parameters.
                activeParameter = call.argument.takeIf { it in spans.indices },
            )
        }
        // Picks the first overload that has a parameter at the argument index. For argument 2,
        // that is the first one with at least three parameters; if there is none, the first
        // signature is used.
        val active = signatures.indexOfFirst { it.parameters.size > call.argument }.coerceAtLeast(0)
        return SignatureResponse(
            status = "ok",
            signatures = signatures,
            active = active,
            source = "index",
            rearm = CALL_TRIGGERS,
        )
    }

    override suspend fun hover(request: HoverRequest): HoverResponse {
        val place = place(request.buffer, request.offset)
            ?: return HoverResponse(status = "resync")
        return latest.of("${request.buffer.owner}/hover") {
            hoverFromServer(place, request.offset)
                ?: hoverFromIndex(place, request.offset)
                ?: HoverResponse(status = "ok")
        } ?: HoverResponse(status = "superseded")
    }

    /**
     * Asks the server for hover at the place. `null` when there is no server,
     * it cannot hover, fails, or has nothing to show; the caller then falls
     * back to the index.
     */
    private suspend fun hoverFromServer(place: Place, offset: Int): HoverResponse? {
        val running = servers.ready(place.folder, place.file) ?: return null
        val session = running.server.session
        if (!session.features.hover) return null
        val hover = try {
            val version = session.sync(running.uri, running.languageId, place.buffer.text)
            session.hover(version, place.buffer.positionOf(offset))
        } catch (failed: LanguageServerFailure) {
            return null
        }
        if (hover == null) return null
        val shown = Markup.ofHover(hover.contents) ?: return null
        // A range the buffer cannot place is left out.
        val range = hover.range?.let { spans ->
            val from = place.buffer.offsetOf(spans.start)
            val to = place.buffer.offsetOf(spans.end)
            // If either end cannot be placed, the whole range is left out rather than sent
            // half-filled.
            if (from != null && to != null) from to to else null
        }
        return HoverResponse(
            status = "ok",
            markdown = shown,
            from = range?.first,
            to = range?.second,
            source = "server",
        )
    }

    /** Asks the language server for document highlights; latest-only per buffer owner. */
    override suspend fun highlights(request: HighlightRequest): HighlightResponse {
        val place = place(request.buffer, request.offset)
            ?: return HighlightResponse(status = "resync")
        return latest.of("${request.buffer.owner}/highlights") {
            highlightsFromServer(place, request.offset) ?: HighlightResponse(status = "ok")
        } ?: HighlightResponse(status = "superseded")
    }

    /**
     * Asks the server for the occurrences of the symbol at the place and
     * converts their ranges to buffer offsets. Without a server, or when it
     * cannot highlight or fails, returns null.
     */
    private suspend fun highlightsFromServer(place: Place, offset: Int): HighlightResponse? {
        val running = servers.ready(place.folder, place.file) ?: return null
        val session = running.server.session
        if (!session.features.documentHighlight) return null
        val uses = try {
            val version = session.sync(running.uri, running.languageId, place.buffer.text)
            session.documentHighlight(version, place.buffer.positionOf(offset))
        } catch (failed: LanguageServerFailure) {
            return null
        }
        val spans = uses.mapNotNull { used ->
            val from = place.buffer.offsetOf(used.range.start) ?: return@mapNotNull null
            // Ranges that are empty or reversed after conversion are dropped, as are ranges whose
            // ends the buffer cannot place.
            val to = place.buffer.offsetOf(used.range.end)?.takeIf { it > from }
                ?: return@mapNotNull null
            val style = when (used.kind) {
                DocumentHighlightKind.Write -> "write"
                DocumentHighlightKind.Read -> "read"
                else -> "text"
            }
            HighlightUseResponse(from, to, style)
        }
        return HighlightResponse(status = "ok", highlights = spans.sortedBy { it.from }, source = "server")
    }

    /**
     * The word at the place, looked up in the index. A keyword or a word that
     * no file of the same language family declares answers with nothing.
     */
    private suspend fun hoverFromIndex(place: Place, offset: Int): HoverResponse? {
        val text = place.buffer.text
        var from = offset
        // Expands left and right from the offset, so a caret in the middle of a word or just after
        // it still finds the whole word.
        while (from > 0 && place.language.namePart(text[from - 1])) from--
        var to = offset
        while (to < text.length && place.language.namePart(text[to])) to++
        val name = text.substring(from, to).takeIf { place.language.isName(it) && it !in place.language.keywords }
            ?: return null

        return runInterruptible(Dispatchers.IO) {
            val declared = index.definitions(name, place.file)
                .filter { CompletionLanguages.of(it.file).family == place.language.family }
            val symbol = ownedFirst(declared, place, to).firstOrNull()
                ?: return@runInterruptible null
            // Reads from DOCUMENTED_WITHIN lines above the definition down to its first line,
            // never starting before line 1. For startLine 10 this reads lines 1 to 10. A null
            // result gives no lines.
            val body = index.lines(symbol.file, maxOf(1, symbol.startLine - DOCUMENTED_WITHIN), symbol.startLine)
                ?.text?.lines().orEmpty()
            val documentation = DocComments.above(body, CompletionLanguages.of(symbol.file).lineComments)
            HoverResponse(
                status = "ok",
                markdown = listOfNotNull(Markup.code(symbol.signature, symbol.language), documentation)
                    .joinToString("\n\n"),
                from = from,
                to = to,
                defined = CompletionPlaceResponse(symbol.file, symbol.startLine),
                source = "index",
            )
        }
    }

    /**
     * Sorts the declarations that fit the receiver before the name first;
     * without a receiver the order stays as it is.
     */
    private fun ownedFirst(
        declared: List<SymbolResponse>,
        place: Place,
        nameEnd: Int,
    ): List<SymbolResponse> {
        val receiver = Site.at(place.buffer.text, nameEnd, place.language).receiver ?: return declared
        // false sorts before true, so declarations whose signature contains the receiver come
        // first. sortedBy is stable, so each group keeps the index's order.
        return declared.sortedBy { !it.signature.contains(receiver) }
    }

    /**
     * Resolves a request to its buffer, validating that this is a file of the
     * open folder. A buffer over the size budget surfaces as `413`; `null`
     * asks the client to resync.
     */
    private fun place(sync: BufferSync, offset: Int): Place? {
        val folder = folder()
        // Leading slashes are dropped so that resolve treats the name as relative; resolving an
        // absolute path would return that path and ignore the folder.
        val file = sync.file.trimStart('/')
        val path = folder.resolve(file).normalize()
        // Rejects three shapes of file: a "lib:" name, one that normalizes outside the folder (for
        // example "../x"), and one that names the folder itself (empty or "."). Path.startsWith
        // compares whole name elements, so "/a/bc" does not count as inside "/a/b".
        if (file.startsWith("lib:") || !path.startsWith(folder) || path == folder) {
            throw CompletionException(400, "${sync.file} is not a file of the open folder.")
        }
        val buffer = try {
            // The buffer is stored under the trimmed name, which is the same form resolve uses
            // when it looks up kept lists.
            buffers.bring(sync.copy(file = file))
        } catch (tooLarge: BufferTooLarge) {
            throw CompletionException(413, tooLarge.message ?: "")
        } ?: return null
        // The offset may equal the text length, which is a caret at the end of the file.
        if (offset !in 0..buffer.text.length) {
            throw CompletionException(400, "That place is outside the file.")
        }
        return Place(folder, file, CompletionLanguages.of(file), buffer)
    }

    /** Returns the open folder and discards state when it changes. */
    private fun folder(): Path {
        val root = host.folder() ?: throw CompletionException(409, "Open a folder first.")
        // getAndSet returns the previous folder, which is null on the first call, so the first
        // request also clears. When requests race, only those that see a different previous folder
        // clear.
        if (heldFor.getAndSet(root) != root) {
            buffers.clear()
            lists.clear()
        }
        return root
    }

    private companion object {
        /** The two kinds of ranking context. */
        const val MEMBER = "member"
        const val NAME = "name"

        /** Shape of a ranking context sent back with a chosen item; anything else is ignored. */
        val CONTEXT = Regex("[\\w+#-]{1,40}:($MEMBER|$NAME)")

        /** Characters that open or advance a call's signature. */
        val CALL_TRIGGERS = listOf("(", ",")
        /**
         * Upper bound on the distinct signatures the index fallback returns.
         */
        const val OVERLOADS = 6

        /** How many lines above a definition are read for its doc comment. */
        const val DOCUMENTED_WITHIN = 60
    }
}
