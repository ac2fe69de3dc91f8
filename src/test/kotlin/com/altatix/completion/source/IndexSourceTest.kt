/*
 * Checks instant-tier completion drawn from the folder's index by running a real bridge. Each test
 * writes source files under the temporary folder, posts a buffer with the caret at its end, and
 * reads back the returned items keyed by label and origin. Besides the insert text, an item can
 * carry additional edits that add an import. The tests check where those edits go and what they
 * insert, for Kotlin, TypeScript and a Ruby keyword.
 */
package com.altatix.completion.source

import com.altatix.bridge.BridgeRun
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class IndexSourceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Files go under "folder", the same root that complete hands to BridgeRun, so the index sees
     * them; createParentDirectories lets nested paths like src/util/Text.kt be written into a
     * fresh temp directory.
     */
    private fun write(file: String, text: String) = dir.resolve("folder/$file").createParentDirectories().writeText(text)

    /** The instant items for [text] with the caret at its end, by label and origin. */
    private fun complete(file: String, text: String): Map<Pair<String, String?>, JsonNode> =
        BridgeRun(dir.resolve("folder"), dir.resolve("home")).use { run ->
            val asked = mapOf("buffer" to BridgeRun.buffer(file, text), "offset" to text.length, "tier" to "instant")
            // The request always uses the instant tier with the caret at the end of the text.
            val answer = run.post("/completion/complete", asked)
            // Keywords have no origin, so asString(null) makes the second half of their key null,
            // as the lookup of "for" to null relies on; associateBy keeps only the last item for a
            // duplicate label-origin pair and keeps the answer's order.
            answer.json["items"].associateBy { it["label"].asString() to it["origin"].asString(null) }
        }

    /**
     * Each edit becomes (from, to, insert); from equal to to means a pure insertion at that
     * offset.
     */
    private fun JsonNode.edits(): List<Triple<Int, Int, String>> =
        this["additionalEdits"].toList().map { Triple(it["from"].asInt(), it["to"].asInt(), it["insert"].asString()) }

    @Test
    fun `a function of another package comes with its import, keywords too, and none when imported already`() {
        // formatName is imported by the completed buffer below and formatDate is not, so only
        // formatDate should bring an import edit.
        write("src/util/Text.kt", "package util\n\nfun formatName(first: String, last: String) = first\nfun formatDate() = 1\n")
        val text = "package app\n\nimport util.formatName\n\nfun main() {\n    fo"
        val items = complete("src/app/Main.kt", text)

        val date = items.getValue("formatDate" to "src/util/Text.kt")
        assertEquals("function", date["kind"].asString())
        assertEquals("formatDate()", date["insertText"].asString())
        // indexOf finds the newline ending the import line at 35, and adding 1 gives 36, the start
        // of the blank line, so the new import lands directly under the existing one.
        val afterImport = text.indexOf("\n\nfun") + 1
        assertEquals(listOf(Triple(afterImport, afterImport, "import util.formatDate\n")), date.edits())
        val name = items.getValue("formatName" to "src/util/Text.kt")
        assertTrue(name.edits().isEmpty())
        // The single slot begins at 11, the length of "formatName(", just inside the parenthesis.
        assertEquals(listOf(11), name["slots"].toList().map { it["from"].asInt() })
        assertEquals("keyword", items.getValue("for" to null)["source"].asString())
        // A Ruby name may end in `!`, but a `!` before one negates it and is not typed into the name.
        assertEquals("keyword", complete("lib/task.rb", "done = !un").getValue("unless" to null)["source"].asString())
    }

    @Test
    fun `a TypeScript export is added to the import from its module, or imported anew`() {
        write("web/lib/x.ts", "export function parseUrl(text: string) { return text }\nexport function parseQuery(text: string) {}\n")
        write("web/lib/y.ts", "export const parseDate = 1\n")
        val imports = "import { parseQuery } from '../lib/x';\n"
        val items = complete("web/app/main.ts", "$imports\nparse")

        // Offset 19 is just past "import { parseQuery", so parseUrl joins the existing braces of
        // the '../lib/x' import instead of adding a new line.
        assertEquals(listOf(Triple(19, 19, ", parseUrl")), items.getValue("parseUrl" to "web/lib/x.ts").edits())
        assertTrue(items.getValue("parseQuery" to "web/lib/x.ts").edits().isEmpty())
        val date = items.getValue("parseDate" to "web/lib/y.ts")
        assertEquals("parseDate", date["insertText"].asString())
        // parseDate has no import yet, so a whole new line is inserted at the end of the existing
        // imports, with the module path relative to web/app.
        assertEquals(listOf(Triple(imports.length, imports.length, "import { parseDate } from '../lib/y';\n")), date.edits())
    }

    @Test
    fun `definitions of the completed file come first and get no import`() {
        // The walk meets this file before the completed one.
        write("lib/shared.ts", "export function shared() {}\n")
        // The completed file is also written to disk so the index holds its definition as well as
        // lib/shared.ts's.
        val text = "export function shared() {}\nsha"
        write("web/main.ts", text)
        val items = complete("web/main.ts", text)

        // Key order follows the answer's item order, so this checks that the completed file's own
        // definition ranks before the one found earlier by the walk.
        assertEquals(listOf("web/main.ts", "lib/shared.ts"), items.keys.filter { it.first == "shared" }.map { it.second })
        assertTrue(items.getValue("shared" to "web/main.ts").edits().isEmpty())
        assertEquals(1, items.getValue("shared" to "lib/shared.ts").edits().size)
    }
}
