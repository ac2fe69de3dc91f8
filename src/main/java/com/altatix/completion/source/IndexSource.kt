/*
 * Offers the folder's indexed definitions as completion candidates in the instant tier. It answers
 * only at a non-member site with some typed text. Definitions are kept when they share the query's
 * language family and match the typed fragment, and duplicates are removed. Each becomes a
 * candidate whose kind comes from its declaration's words, whose insert is a call snippet when it
 * takes arguments, and whose edits carry any import the query's language writes for it.
 */
package com.altatix.completion.source

import com.altatix.client.request.BufferChange
import com.altatix.client.response.SymbolResponse
import com.altatix.completion.language.CompletionLanguages
import com.altatix.completion.language.ImportNeed
import com.altatix.completion.match.Matcher
import com.altatix.completion.snippet.Snippet
import com.altatix.workspace.CodeIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The folder's own definitions, offered at a name site with a typed fragment. A top-level definition of another
 * file comes with the import its language writes.
 */
internal class IndexSource(private val index: CodeIndex) : CompletionSource {
    override val name = "index"
    override val tier = Tier.INSTANT

    override suspend fun complete(query: CompletionQuery): SourceAnswer? {
        val site = query.site
        // Null rather than an empty answer means this source has nothing at a member access or
        // before any character is typed.
        if (site.member || site.typed.isEmpty()) return null
        // The index reads files from disk, imports included (the package a file declares).
        return runInterruptible(Dispatchers.IO) {
            // Runs on the IO dispatcher, interruptibly, because the index reads files; cancelling
            // the query interrupts the read.
            val definitions = index.definitions(query.file)
                .filter { CompletionLanguages.of(it.file).family == query.language.family }
                .filter { Matcher.match(site.typed, it.name, query.case) != null }
                .distinctBy { Triple(it.file, it.owner, it.name) }
            SourceAnswer(
                definitions.map { definition ->
                    Candidate(
                        label = definition.name,
                        kind = kind(definition),
                        from = site.from,
                        insert = if (definition.callable) Snippet.call(definition.name, arguments(definition))
                                 else Snippet(definition.name),
                        origin = definition.file,
                        edits = importEdit(definition, query),
                    )
                },
            )
        }
    }

    /**
     * The import [definition] needs in the file of [query], as an insertion; the language's rule writes none for
     * its own file or a member.
     */
    private fun importEdit(definition: SymbolResponse, query: CompletionQuery): List<BufferChange> {
        // A language with no import rule, or a rule that returns null, yields no edits.
        val edit = query.language.imports?.importOf(
            ImportNeed(
                name = definition.name,
                owner = definition.owner,
                file = query.file,
                text = query.buffer.text,
                declaredIn = definition.file,
                packageOf = index::packageOf,
                declaration = definition.signature,
            ),
        ) ?: return emptyList()
        // from equals to, so the edit inserts the import text at its offset and replaces nothing.
        return listOf(BufferChange(edit.offset, edit.offset, edit.text))
    }

    /** Whether the declaration's parameter list holds anything. */
    private fun arguments(definition: SymbolResponse): Boolean {
        val style = CompletionLanguages.of(definition.file).signatures
        // A null parameter list counts as "()", so the call snippet gets argument slots only when
        // the signature shows some parameters.
        return (style.parameters(definition.signature, definition.name) ?: "()") != "()"
    }

    /** The kind the declaration's words before the name give. */
    private fun kind(definition: SymbolResponse): String {
        // Splits the text before the first occurrence of the name, so `export interface Shape {`
        // gives the words export and interface.
        val words = definition.signature.substringBefore(definition.name).split(' ', '\t').toSet()
        return when {
            // callable is tested first, so a callable definition is a function or method whatever
            // its words; a blank owner means top level.
            definition.callable -> if (definition.owner.isBlank()) "function" else "method"
            "interface" in words || "trait" in words -> "interface"
            "struct" in words -> "struct"
            "enum" in words -> "enum"
            "class" in words || "object" in words -> "class"
            "type" in words -> "type"
            "const" in words -> "constant"
            else -> "variable"
        }
    }
}
