package com.altatix.completion.language

object Imports {

    /**
     * ECMAScript imports name a module path rather than a package; only named exports of another
     * file that are not the default one and have no owner are imported.
     */
    val ecmaScript: ImportStyle = ImportStyle { need ->
        val declaration = need.declaration.trim()
        if (need.owner.isBlank() && need.declaredIn != need.file && declaration.startsWith("export ") &&
            !declaration.startsWith("export default")
        ) {
            val lines = Lines(need.text)
            // The statement's own text, from its first line through its last.
            fun IntRange.cut(lines: Lines) =
                need.text.substring(lines.start(first), lines.end(last)).trimEnd('\n', '\r')

            // An import can run across lines, so the rule reads statements rather than lines.
            val imports = lines.matching { it.startsWith("import ") }
                .map { first -> first..lines.through(first) { it.contains('\'') || it.contains('"') } }
            val named = Regex("(?<![\\w$])" + Regex.escape(need.name) + "(?![\\w$])")
            if (imports.any { named.containsMatchIn(it.cut(lines).substringBeforeLast(" from ")) }) {
                return@ImportStyle null
            }
            val sample = imports.lastOrNull()?.cut(lines)
            val quote = if (sample != null && '"' in sample) '"' else '\''
            val semicolon = if (sample?.trimEnd()?.endsWith(";") == true) ";" else ""
            val module = relative(need.file, need.declaredIn.replace(SCRIPT_EXTENSION, ""))

            // An existing import from the same module gets the name added inside its braces.
            imports.firstOrNull { from ->
                from.cut(lines).trimEnd().trimEnd(';').endsWith("$quote$module$quote")
            }?.let { statement ->
                val text = statement.cut(lines)
                val close = text.indexOf('}')
                val open = text.indexOf('{')
                if (open in 0..<close) {
                    val inside = text.substring(0, close).trimEnd()
                    return@ImportStyle ImportEdit(
                        offset = lines.start(statement.first) + inside.length,
                        text = if (inside.endsWith("{") || inside.endsWith(",")) " ${need.name}"
                               else ", ${need.name}",
                    )
                }
            }

            val statement = "import { ${need.name} } from $quote$module$quote$semicolon"
            return@ImportStyle if (imports.isNotEmpty()) lines.after(imports.last().last, statement)
                               else ImportEdit(0, "$statement\n\n")
        }
        null
    }

    /** Where `to` sits from `from`, both given relative to the project root. */
    internal fun relative(from: String, to: String): String {
        val here = from.split('/').dropLast(1)
        val there = to.split('/')
        val shared = here.zip(there.dropLast(1)).takeWhile { (a, b) -> a == b }.size
        val up = here.size - shared
        return (List(up) { ".." }.ifEmpty { listOf(".") } + there.drop(shared)).joinToString("/")
    }

    private val SCRIPT_EXTENSION = Regex("(\\.d)?\\.(tsx?|jsx?|mts|cts|mjs|cjs)$")

    /** The file's lines, and where to put a new one in them. */
    private class Lines(private val source: String) {
        private val starts = listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }

        fun text(line: Int) = source.substring(starts[line], end(line)).trimEnd('\n', '\r')
        fun start(line: Int) = starts[line]
        fun end(line: Int) = if (line + 1 < starts.size) starts[line + 1] else source.length
        fun matching(test: (String) -> Boolean) = starts.indices.filter { test(text(it).trimStart()) }
        fun through(line: Int, test: (String) -> Boolean) =
            (line until starts.size).firstOrNull { test(text(it)) } ?: line

        fun after(line: Int, added: String, blankBefore: Boolean = false): ImportEdit {
            val endedWithBreak = end(line) > 0 && source[end(line) - 1] == '\n'
            return ImportEdit(
                offset = end(line),
                text = (if (endedWithBreak) "" else "\n") +
                    (if (blankBefore) "\n" else "") + added + (if (endedWithBreak) "\n" else ""),
            )
        }
    }

    /** Java, Kotlin and Scala all read `import <package>.<name>`; only names without an owner are imported. */
    fun jvm(terminator: String = ""): ImportStyle = ImportStyle { need ->
        val target = need.packageOf(need.declaredIn)?.takeIf { it.isNotBlank() } ?: return@ImportStyle null
        if (need.owner.isNotBlank()) {
            return@ImportStyle null
        }
        val filePackage = need.packageOf(need.file).orEmpty()
        // The file's own package makes the name available as written; an explicit import would
        // never be used.
        if (target == filePackage || target == packageWritten(need.text)) {
            return@ImportStyle null
        }

        val lines = Lines(need.text)
        val imports = lines.matching { it.startsWith("import ") }
        val written = imports.map { index ->
            lines.text(index).removePrefix("import ").removePrefix("static ")
                .substringBefore(" as ").trim().trimEnd(';')
        }
        if ("$target.${need.name}" in written || "$target.*" in written) {
            return@ImportStyle null
        }
        // Another import already uses this simple name; a second one would collide.
        if (written.any { it.substringAfterLast('.') == need.name }) {
            return@ImportStyle null
        }
        val statement = "import $target.${need.name}$terminator"
        val packageLine = lines.matching { it.startsWith("package ") }.firstOrNull()
        if (imports.isNotEmpty()) lines.after(imports.last(), statement)
        else if (packageLine != null) lines.after(packageLine, statement, blankBefore = true)
        else ImportEdit(0, "$statement\n\n")
    }

    private fun packageWritten(text: String): String? =
        text.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("package ") }
            ?.removePrefix("package ")?.trim()?.trimEnd(';')
}
