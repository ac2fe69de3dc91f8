/*
 * Checks that a chosen completion label is remembered per context in a disk cache. The remembered
 * label ranks first, the ranking survives a new bridge on the same home, and it is forgotten when
 * the cache is emptied or when its entry has been idle too long. The report at `/caches` is used
 * to wait for background writes and to count entries.
 */
package com.altatix.completion

import com.altatix.bridge.BridgeRun
import com.altatix.cache.DiskCache
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ChosenTest {
    @TempDir
    lateinit var folder: Path

    @TempDir
    lateinit var home: Path

    private val text = "fun main() {\n    wh\n}\n"

    private fun BridgeRun.labels(): List<String> {
        // The caret sits just after `wh`, inside a function body, so the context is `kotlin:name`.
        val answer = post("/completion/complete", mapOf("buffer" to BridgeRun.buffer("Main.kt", text), "offset" to text.indexOf("wh") + 2, "tier" to "instant"))
        assertEquals("kotlin:name", answer.json["context"].asString())
        return answer.json["items"].toList().map { it["label"].asString() }
    }

    private fun BridgeRun.entries(): Int =
        get("/caches").json.single { it["name"].asString() == Recents.SPACE }["entries"].asInt()

    @Test
    fun `a chosen label ranks first in its context, across a restart, until the cache is emptied`() {
        folder.resolve("Main.kt").writeText(text)
        BridgeRun(folder, home).use { bridge ->
            assertEquals(listOf("when", "where", "while"), bridge.labels())
            assertEquals(204, bridge.post("/completion/chosen", mapOf("context" to "kotlin:name", "label" to "while")).status)
            // Another shape of context is not counted.
            bridge.post("/completion/chosen", mapOf("context" to "kotlin", "label" to "where"))
            // Only the label chosen under the matching context moves to the front; the others keep
            // their order.
            assertEquals(listOf("while", "when", "where"), bridge.labels())
            // The write lands in the background.
            repeat(100) { if (bridge.entries() == 0) Thread.sleep(50) }
            // `single` also asserts that exactly one cache is reported.
            val report = bridge.get("/caches").json.single()
            assertEquals(1, report["entries"].asInt())
            assert(report["bytes"].asLong() > 0)
        }
        // A new bridge on the same home reads the stored choice back from disk.
        BridgeRun(folder, home).use { bridge ->
            assertEquals(listOf("while", "when", "where"), bridge.labels())
            assertEquals(204, bridge.post("/caches/empty", mapOf("name" to Recents.SPACE)).status)
            // Emptying a cache that does not exist is 404.
            assertEquals(404, bridge.post("/caches/empty", mapOf("name" to "nothing")).status)
            assertEquals(listOf("when", "where", "while"), bridge.labels())
            assertEquals(0, bridge.entries())
        }
    }

    @Test
    fun `an entry idle past the policy is gone when the space opens again`() {
        // This drives the cache directly, without a bridge.
        val cache = DiskCache(home)
        val space = Recents.space(cache)
        space.put(folder.toString(), "kotlin:name", byteArrayOf(1))
        // Setting every stored file's modified time to the epoch makes the entry look idle for
        // decades.
        Files.walk(home).filter { Files.isRegularFile(it) }.forEach {
            Files.setLastModifiedTime(it, FileTime.fromMillis(0))
        }
        // Opening the space again drops the idle entry, so the lookup is null.
        assertEquals(null, Recents.space(cache).get(folder.toString(), "kotlin:name"))
    }
}
