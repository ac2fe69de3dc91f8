/*
 * Checks the index-backed answers for signature help and hover through a bridge run, and checks
 * that CodeIndex rereads a file that changed on disk. Every bridge request sends the same Main.kt
 * buffer, which stops in the middle of a call to formatName, and chooses a caret offset inside it.
 * The declaration placed in src/util/Text.kt gives the signature label, the hover code block and
 * the reported definition line.
 */
package com.altatix.workspace

import com.altatix.bridge.BridgeRun
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CodeIndexTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so dir is read only after TempDir has set it.
     */
    private val folder get() = dir.resolve("folder")
    private val declaration = "fun formatName(first: String, last: String): String = first + last"
    /**
     * The buffer ends after `formatName("a", `, leaving the caret in the second argument.
     */
    private val main = "package app\n\nfun main() {\n    formatName(\"a\", "

    private fun write(file: String, text: String) = folder.resolve(file).createParentDirectories().writeText(text)

    private fun run() = BridgeRun(folder, dir.resolve("home"))

    /**
     * Posts the Main.kt buffer with the given caret offset to a bridge path and returns the JSON
     * answer.
     */
    private fun BridgeRun.at(path: String, offset: Int) =
        post(path, mapOf("buffer" to BridgeRun.buffer("src/app/Main.kt", main), "offset" to offset)).json

    @Test
    fun `a call to a function of the folder gets its signature from the index`() {
        write("src/util/Text.kt", "package util\n\n$declaration\n")
        val answer = run().use { it.at("/completion/signature", main.length) }

        assertEquals("index", answer["source"].asString())
        val signature = answer["signatures"][answer["active"].asInt()]
        assertEquals("formatName(first: String, last: String): String", signature["label"].asString())
        // One comma precedes the caret, so the active parameter is 1, the second one.
        assertEquals(1, signature["activeParameter"].asInt())
    }

    @Test
    fun `hover shows the declaration and its doc comment, and nothing on a keyword`() {
        write("src/util/Text.kt", "package util\n\n/** Joins the two names. */\n$declaration\n")
        val (used, keyword) = run().use {
            // Offset plus 3 falls inside formatName; indexOf("fun") finds "fun main" at 13, so 14
            // falls inside the keyword.
            it.at("/completion/hover", main.indexOf("formatName") + 3) to it.at("/completion/hover", main.indexOf("fun") + 1)
        }

        assertEquals("index", used["source"].asString())
        assertEquals("```kotlin\n$declaration\n```\n\nJoins the two names.", used["markdown"].asString())
        assertEquals("src/util/Text.kt" to 4, used["defined"].let { it["file"].asString() to it["line"].asInt() })
        assertEquals("ok", keyword["status"].asString())
        // A missing markdown field and a JSON null both count as nothing shown.
        assertTrue(keyword["markdown"]?.isNull ?: true)
    }

    @Test
    fun `a file changed on disk is read again`() {
        val index = CodeIndex { folder }
        write("src/util/Text.kt", "fun formatDate() {}\n")
        assertEquals(1, index.definitions("formatDate", "").size)
        write("src/util/Text.kt", "fun formatTime() {}\n")
        // The modification time is moved a minute ahead so the rewrite reads as newer than what
        // the index already holds.
        Files.setLastModifiedTime(folder.resolve("src/util/Text.kt"), FileTime.from(Instant.now().plusSeconds(60)))
        // The old formatDate is gone and only formatTime is listed.
        assertEquals(listOf("formatTime"), index.definitions("").map { it.name })
    }
}
