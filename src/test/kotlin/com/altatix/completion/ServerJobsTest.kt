/*
 * Runs the server-backed completion jobs against the TypeScript language server over a two-file
 * project, both files written before the class's tests run. PER_CLASS lets one instance hold a
 * single bridge for every test, started in `@BeforeAll` and closed in `@AfterAll`. The server's
 * state is read before anything has asked the server tier. `members` then retries until the server
 * has loaded the project, so each test calls it before relying on the server's answers.
 */
package com.altatix.completion

import com.altatix.bridge.BridgeRun
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode

/**
 * The jobs the TypeScript language server answers, asked of one bridge over a small project of two files, one
 * importing the other. It needs `typescript-language-server` on PATH, as the README says.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerJobsTest {
    /**
     * One temporary root per class instance, which PER_CLASS makes one for the whole class. `stop`
     * deletes it.
     */
    private val root: Path = Files.createTempDirectory("server-jobs")
    private lateinit var run: BridgeRun

    /**
     * The caret request sits at the end, right after `text.`. `text` is a string, so the server
     * should list string members.
     */
    private val main = "import { greet } from \"./lib/greet\";\nlet text = greet(\"you\");\ntext = text + \"!\";\ntext."
    private val asked = mapOf("buffer" to BridgeRun.buffer("app/main.ts", main), "offset" to main.length)

    /** The instant tier's server state before anything started the server. */
    private lateinit var before: JsonNode

    @BeforeAll
    fun start() {
        val app = Files.createDirectories(root.resolve("project/app/lib"))
        // `app` here is the `project/app/lib` folder, so this writes `project/app/lib/greet.ts`,
        // which main.ts imports as `./lib/greet`.
        Files.writeString(app.resolve("greet.ts"), "/** Says hello. */\nexport function greet(name: string): string {\n  return \"hi \" + name;\n}\n")
        // resolveSibling puts tsconfig.json beside lib, in `project/app`.
        Files.writeString(app.resolveSibling("tsconfig.json"), "{}")
        run = BridgeRun(root.resolve("project"), root.resolve("home"))
        // Taken before any server-tier request, so it records the state from before the server was
        // asked for anything.
        before = complete("instant")["server"]
    }

    @AfterAll
    fun stop() {
        run.close()
        root.toFile().deleteRecursively()
    }

    private fun complete(tier: String): JsonNode = run.post("/completion/complete", asked + ("tier" to tier) + ("trigger" to ".")).json

    /** The server's members of `text`; the first answers may come while the server still loads the project. */
    private fun members(): JsonNode {
        // Up to 60 tries 500 ms apart, about 30 seconds, before giving up.
        repeat(60) {
            val answer = complete("server")
            if (!answer["items"].isEmpty) return answer
            Thread.sleep(500)
        }
        error("The language server listed no members.")
    }

    @Test
    fun `the server tier lists the members after a dot, and the instant tier reports the server starting, then ready`() {
        val answer = members()
        // By the time members are listed, the server reports itself ready.
        assertEquals("ready", answer["server"]["state"].asString())
        val labels = answer["items"].toList().map { it["label"].asString() }
        assertTrue("toUpperCase" in labels && "length" in labels, labels.toString())
        assertTrue(answer["items"].toList().all { it["source"].asString() == "server" })
        assertEquals("starting", before["state"].asString())
        assertEquals("ready", complete("instant")["server"]["state"].asString())
    }

    @Test
    fun `a listed item resolves to its detail and documentation`() {
        val item = members()["items"].toList().first { it["label"].asString() == "toUpperCase" }
        // The item is resolved by the id it was listed with.
        val resolved = run.post("/completion/resolve", mapOf("file" to "app/main.ts", "id" to item["id"].asString())).json
        assertTrue("toUpperCase(): string" in resolved["detail"].asString(), resolved.toString())
        assertTrue("uppercase" in resolved["doc"].asString(), resolved.toString())
    }

    @Test
    fun `signature, hover and highlights come from the server`() {
        members()
        // The caret is on the first argument of `greet(`, so the active parameter is 0.
        val call = main.indexOf("\"you\"")
        val signature = run.post("/completion/signature", asked + ("offset" to call)).json
        assertEquals("server", signature["source"].asString())
        assertEquals("greet(name: string): string", signature["signatures"][0]["label"].asString())
        assertEquals(0, signature["signatures"][0]["activeParameter"].asInt())

        val name = main.indexOf("greet(")
        val hover = run.post("/completion/hover", asked + ("offset" to name)).json
        assertEquals("server", hover["source"].asString())
        assertTrue("greet(name: string): string" in hover["markdown"].asString(), hover.toString())
        assertTrue("Says hello." in hover["markdown"].asString())
        assertTrue("```typescript" in hover["markdown"].asString())

        val variable = main.indexOf("text =")
        // The offset is that of the `text` in `let text = …`.
        val highlights = run.post("/completion/highlights", asked + ("offset" to variable)).json["highlights"].toList()
        // Every use of the variable; typescript-language-server tells writes as reads.
        val uses = Regex("\\btext\\b").findAll(main).map { it.range.first }.toList()
        assertEquals(uses, highlights.map { it["from"].asInt() })
        // Each highlight spans the four characters of `text`.
        assertTrue(highlights.all { it["to"].asInt() - it["from"].asInt() == 4 && it["kind"].asString() in setOf("read", "write") })
    }

    @Test
    fun `a file no adapter serves has no server`() {
        // A .txt buffer has no language server, so both tiers report the state `none`.
        val notes = mapOf("buffer" to BridgeRun.buffer("notes.txt", "hello"), "offset" to 5)
        for (tier in listOf("instant", "server")) {
            assertEquals("none", run.post("/completion/complete", notes + ("tier" to tier)).json["server"]["state"].asString())
        }
    }
}
