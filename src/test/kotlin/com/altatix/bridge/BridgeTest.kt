/*
 * Checks the HTTP status codes and error messages for requests the bridge cannot answer, and the
 * version check applied to buffers sent as edits. Each case starts its own bridge over a temporary
 * folder and home.
 */
package com.altatix.bridge

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class BridgeTest {
    @TempDir
    lateinit var folder: Path

    @TempDir
    lateinit var home: Path

    /**
     * A valid instant-tier request at offset 3 of a 10-character buffer; cases vary one field of
     * it.
     */
    private val asked = mapOf("buffer" to BridgeRun.buffer("a.kt", "val x = 1\n"), "offset" to 3, "tier" to "instant")

    @Test
    fun `requests that cannot be answered say why with their status`() {
        BridgeRun(folder, home).use { bridge ->
            val unknownTier = bridge.post("/completion/complete", asked + ("tier" to "eventually"))
            assertEquals(400, unknownTier.status)
            assertEquals("There is no completion tier called eventually.", unknownTier.json["error"].asString())
            // Hover without a buffer is refused.
            assertEquals(400, bridge.post("/completion/hover", mapOf("offset" to 1)).status)
            // A file path that climbs out of the folder is refused like a malformed request.
            assertEquals(400, bridge.post("/completion/hover", mapOf("buffer" to BridgeRun.buffer("../a.kt", "x"), "offset" to 0)).status)
            assertEquals(405, bridge.get("/completion/complete").status)
            assertEquals(404, bridge.get("/caches/nothing").status)
        }
        // With no folder open, the same well-formed request gets 409 instead of an answer.
        BridgeRun(null, home).use { bridge ->
            val noFolder = bridge.post("/completion/complete", asked)
            assertEquals(409, noFolder.status)
            assertEquals("Open a folder first.", noFolder.json["error"].asString())
        }
    }

    @Test
    fun `a buffer sent as changes needs the version they were made against`() {
        BridgeRun(folder, home).use { bridge ->
            val hover = { sync: Map<String, Any> -> bridge.post("/completion/hover", mapOf("buffer" to sync, "offset" to 0)).json["status"].asString() }
            // The whole-text sync at version 1 gives the bridge a base for the edits that follow.
            assertEquals("ok", hover(BridgeRun.buffer("a.kt", "val x = 1\n")))
            // Replaces offsets 4 to 5, the `x` of "val x = 1\n", with "yy", so the length grows
            // from 10 to 11.
            val change = mapOf("from" to 4, "to" to 5, "insert" to "yy")
            val changed = mapOf("owner" to "tab", "file" to "a.kt", "version" to 2, "base" to 1, "length" to 11, "changes" to listOf(change))
            assertEquals("ok", hover(changed))
            // Base 7 is a version the bridge never received, so it asks for the whole text again.
            assertEquals("resync", hover(changed + mapOf("version" to 3, "base" to 7)))
        }
    }
}
