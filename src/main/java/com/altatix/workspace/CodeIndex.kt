package com.altatix.workspace

import com.altatix.client.response.SymbolResponse
import com.altatix.completion.language.CompletionLanguage
import com.altatix.completion.language.CompletionLanguages
import com.altatix.completion.language.SignatureStyle
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.invariantSeparatorsPathString

/**
 * The definitions in the source files of the open folder, found line by line from one pattern table, no parser.
 * Files are read from disk; a file is read again when its last-modified time changed since.
 */
class CodeIndex(private val root: () -> Path?) {

    /** What one file held when it was last read. */
    private class Indexed(val modified: FileTime, val lines: List<String>, val definitions: List<SymbolResponse>)

    private val read = ConcurrentHashMap<Path, Indexed>()

    /** Every definition called [name], those in [file] first. */
    fun definitions(name: String, file: String): List<SymbolResponse> =
        definitions(file).filter { it.name == name }

    /** Every definition of the folder, those in [file] first. */
    fun definitions(file: String): List<SymbolResponse> {
        val folder = root() ?: return emptyList()
        return files(folder).flatMap { indexed(folder, it)?.definitions.orEmpty() }.sortedBy { it.file != file }
    }

    /** Lines [from] to [to] of [file], 1-based and inclusive; null when the file cannot be read. */
    fun lines(file: String, from: Int, to: Int): Lines? {
        val lines = indexed(root() ?: return null, file)?.lines ?: return null
        val start = (from - 1).coerceIn(0, lines.size)
        return Lines(lines.subList(start, to.coerceIn(start, lines.size)).joinToString("\n"))
    }

    /** The package [file] declares, null when it declares none or cannot be read. */
    fun packageOf(file: String): String? =
        indexed(root() ?: return null, file)?.lines?.map { it.trim() }?.firstOrNull { it.startsWith("package ") }
            ?.removePrefix("package ")?.trim()?.trimEnd(';')

    class Lines(val text: String)

    /** The source files under [folder], relative and `/`-separated; hidden and build folders are skipped. */
    private fun files(folder: Path): List<String> {
        val found = ArrayList<String>()
        Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
                if (dir != folder && (dir.fileName.toString().startsWith(".") || dir.fileName.toString() in SKIPPED)) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                val relative = folder.relativize(file).invariantSeparatorsPathString
                if (attrs.isRegularFile && CompletionLanguages.of(relative) != CompletionLanguages.plain) found += relative
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        return found.sorted()
    }

    /** [file] as last read, read again when it changed on disk; null when it cannot be read. */
    private fun indexed(folder: Path, file: String): Indexed? {
        val path = folder.resolve(file.trimStart('/')).normalize()
        if (!path.startsWith(folder)) return null
        return try {
            val modified = Files.getLastModifiedTime(path)
            read[path]?.takeIf { it.modified == modified }
                ?: Files.readString(path).lines().let { lines ->
                    Indexed(modified, lines, scan(file.trimStart('/'), CompletionLanguages.of(file), lines))
                }.also { read[path] = it }
        } catch (unreadable: IOException) {
            read.remove(path)
            null
        }
    }

    /** An open scope: a type's body (its name), a namespace (""), or any other block (null); [indent] for Python. */
    private class Scope(val owner: String?, val indent: Int = 0)

    /** One line of the pattern table: its pattern, with the declared name in group `name`. */
    private class Form(
        val pattern: Regex,
        val callable: Boolean = false,
        /** Whether it declares a type, whose body then owns what is declared in it. */
        val type: Boolean = false,
        val applies: (CompletionLanguage) -> Boolean = { true },
    )

    /**
     * The definitions in [lines]: those at top level or directly in a type's body, found while parentheses are
     * closed (so parameter lines are not read as declarations). Braces open and close scopes; Python's indentation does.
     */
    private fun scan(file: String, language: CompletionLanguage, lines: List<String>): List<SymbolResponse> {
        val python = language == CompletionLanguages.python
        val scopes = ArrayList<Scope>()
        val found = ArrayList<SymbolResponse>()
        var parens = 0
        // A type or namespace whose body's brace has not come yet: on the next line, or after a header that runs
        // over several lines.
        var pending: String? = null
        lines.forEachIndexed { at, line ->
            val trimmed = line.trim()
            val comment = language.lineComments.any { trimmed.startsWith(it) } || trimmed.startsWith("*") ||
                trimmed.startsWith("/*")
            var opens: String? = null
            if (parens == 0 && trimmed.isNotEmpty() && !comment) {
                if (!trimmed.startsWith("{")) pending = null
                val indent = line.length - line.trimStart().length
                if (python) scopes.removeAll { it.indent >= indent }
                val declared = if (scopes.all { it.owner != null }) declared(trimmed, language) else null
                if (declared != null) {
                    val (form, name) = declared
                    found += SymbolResponse(
                        name = name,
                        file = file,
                        startLine = at + 1,
                        signature = trimmed,
                        language = language.id,
                        callable = form.callable,
                        owner = scopes.lastOrNull()?.owner.orEmpty(),
                    )
                    if (python) scopes += Scope(if (form.type) name else null, indent)
                    if (form.type) opens = name
                } else {
                    opens = SCOPE.find(trimmed)?.let { if (it.groupValues[1] == "namespace") "" else it.groupValues[2] }
                        ?: scopes.lastOrNull()?.owner?.takeIf { trimmed.startsWith("companion object") }
                }
            }
            if (comment) return@forEachIndexed
            var first = true
            for (c in code(line, language)) when (c) {
                '(', '[' -> parens++
                ')', ']' -> parens = maxOf(0, parens - 1)
                '{' -> if (!python) {
                    scopes += Scope(if (first) opens ?: pending.also { pending = null } else null)
                    first = false
                }
                '}' -> if (!python) scopes.removeLastOrNull()
            }
            if (first && opens != null) pending = opens
        }
        return found
    }

    /** The form [line] declares with, and the declared name; names and leading types that are keywords do not count. */
    private fun declared(line: String, language: CompletionLanguage): Pair<Form, String>? {
        for (form in FORMS) {
            if (!form.applies(language)) continue
            val match = form.pattern.find(line) ?: continue
            val name = match.groups["name"]!!.value
            val type = if (form === TYPED) match.groups["type"]!!.value else ""
            if (name !in language.keywords && type !in STATEMENTS) return form to name
        }
        return null
    }

    /** [line] without its string literals and its line comment. */
    private fun code(line: String, language: CompletionLanguage): String {
        val bare = line.replace(STRINGS, "\"\"")
        val cut = language.lineComments.mapNotNull { prefix -> bare.indexOf(prefix).takeIf { it >= 0 } }.minOrNull()
        return if (cut == null) bare else bare.substring(0, cut)
    }

    private companion object {
        /** Folders never indexed, besides hidden ones. */
        val SKIPPED = setOf("node_modules", "target", "build")

        /** Modifiers and annotations that may come before a declaration's keyword. */
        const val MODS = """^(?:(?:@[\w.]+(?:\([^)]*\))?|export|default|declare|public|private|protected|internal|""" +
            """static|final|abstract|open|override|suspend|inline|data|sealed|inner|enum|annotation|value|async|""" +
            """pub(?:\([\w ]*\))?|unsafe|extern|const|virtual|partial|readonly|fun|lateinit|operator|infix|""" +
            """tailrec|external|mutating|fileprivate)\s+)*"""
        const val NAME = """(?<name>[\w$]+)"""

        /** Java, C# and C++ methods: a type, then the name and its parameters. */
        val TYPED = Form(
            Regex("""$MODS(?:<.*?>\s+)?(?<type>[\w$.:*&\[\]?]+(?:<.*?>)?[\w$.:*&\[\]?]*)\s+[*&]?(?:[\w$]+::)*$NAME\s*\("""),
            callable = true,
            applies = { it.signatures == SignatureStyle.RESULT_BEFORE },
        )

        val FORMS = listOf(
            Form(
                Regex("""${MODS}(?:fun|def|func|fn|function\*?)\s+(?:\([^)]*\)\s*)?(?:<.*?>\s*)?(?:[\w$.<>?, *]*\.)?$NAME"""),
                callable = true,
            ),
            Form(Regex("""${MODS}(?:class|interface|object|struct|enum|trait|type)\s+$NAME"""), type = true),
            Form(
                Regex("""${MODS}(?:val|var|let|const)\s+$NAME"""),
                applies = { it.signatures != SignatureStyle.RESULT_BEFORE },
            ),
            TYPED,
        )

        /** Words that begin a statement, so never a method's type: `return foo(x);`, `new Foo(x);`. */
        val STATEMENTS = setOf("return", "new", "else", "throw", "await", "yield", "case", "delete", "goto")

        /** Blocks that own what is declared in them without being a definition: Rust's `impl`, Swift's `extension`. */
        val SCOPE = Regex("""${MODS}(namespace|impl|extension)\b(?:\s*<.*?>)?\s+(?:[\w$:<>, ]+\s+for\s+)?([\w$]+)""")

        val STRINGS = Regex(""""(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])*'""")
    }
}
