/*
 * Covers the inline-suggestion state before the server is installed, and installing it from a
 * tarball served by a local HTTP server. `install` pins a release to a version, a URL and a base64
 * SHA-512. `tarball` builds a gzip-compressed tar holding one file, and `serving` publishes byte
 * arrays by name for the length of a block. A good tarball must leave an executable under home. A
 * bad checksum, an archive without the server, or a missing download must answer 502 and leave the
 * install folder empty.
 */
package com.altatix.completion.inline

import com.altatix.bridge.BridgeRun
import com.altatix.completion.inline.copilot.CopilotInstall
import com.altatix.completion.inline.copilot.CopilotRelease
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Inline suggestions before Copilot's server runs: the status, and installing the server from a local HTTP server. */
class InlineSetupTest {
    @Test
    fun `status before an install names the release and the tallies, and a machine with no release is unsupported`(
        @TempDir home: Path,
    ) {
        // Status does not fetch anything, so the URL and checksum here are never used.
        BridgeRun(home, home, install = install(home, URI("http://127.0.0.1:9/none.tgz"), "none")).use { run ->
            val status = run.get("/inline/status")
            assertEquals(200, status.status)
            assertEquals("not_installed", status.json["state"].asString())
            assertEquals(VERSION, status.json["release"].asString())
            // Every tally starts at 0.
            assertEquals(listOf(0, 0, 0, 0), TALLIES.map { status.json["counts"][it].asInt() })
            // Nothing to start yet.
            assertEquals(409, run.post("/inline/start").status)
        }
        BridgeRun(home, home, install = CopilotInstall(home.resolve("copilot"), release = null)).use { run ->
            val status = run.get("/inline/status").json
            assertEquals("unsupported", status["state"].asString())
            // With no release there is no version to report.
            assertTrue(status["release"].isNull)
            // Installing where no release exists answers 501.
            assertEquals(501, run.post("/inline/install").status)
        }
    }

    @Test
    fun `install keeps the pinned server as an executable under home`(@TempDir home: Path) {
        // The server file sits under `package/`, as in a published package.
        val tarball = tarball("package/copilot-language-server")
        serving(mapOf("copilot.tgz" to tarball)) { address ->
            BridgeRun(null, home, install = install(home, URI("$address/copilot.tgz"), sha512(tarball))).use { run ->
                val answer = run.post("/inline/install")
                assertEquals(200, answer.status)
                assertEquals("stopped", answer.json["state"].asString())
                // The server lands under copilot/<version>/ and is marked executable.
                assertTrue(Files.isExecutable(home.resolve("copilot/$VERSION/copilot-language-server")))
            }
        }
    }

    @Test
    fun `a tarball whose checksum differs, one without the server and a missing one are refused and nothing is kept`(
        @TempDir root: Path,
    ) {
        val server = tarball("package/copilot-language-server")
        val readme = tarball("package/README.md")
        serving(mapOf("copilot.tgz" to server, "readme.tgz" to readme)) { address ->
            val refused = listOf(
                "copilot.tgz" to sha512("another".toByteArray()),
                "readme.tgz" to sha512(readme),
                "missing.tgz" to sha512(server),
            )
            for ((name, sha512) in refused) {
                // Each case gets its own home so nothing carries over between cases.
                val home = root.resolve(name)
                BridgeRun(null, home, install = install(home, URI("$address/$name"), sha512)).use { run ->
                    assertEquals(502, run.post("/inline/install").status, name)
                    // The install folder exists but holds nothing after the refusal.
                    assertEquals(emptyList(), Files.list(home.resolve("copilot")).use { it.toList() }, name)
                    assertEquals("not_installed", run.get("/inline/status").json["state"].asString(), name)
                }
            }
        }
    }

    private companion object {
        const val VERSION = "1.2.3"
        val TALLIES = listOf("shown", "accepted", "partial", "dropped")

        fun install(home: Path, url: URI, sha512: String) =
            CopilotInstall(home.resolve("copilot"), release = CopilotRelease(VERSION, url, sha512))

        fun sha512(bytes: ByteArray): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(bytes))

        /** A published package's .tgz holding one file, [name]. */
        fun tarball(name: String): ByteArray {
            val bytes = ByteArrayOutputStream()
            TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
                val body = "#!/bin/sh\n".toByteArray()
                // A tar entry needs its size before its bytes are written.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = body.size.toLong() })
                tar.write(body)
                tar.closeArchiveEntry()
            }
            return bytes.toByteArray()
        }

        /** Serves [files] by name on 127.0.0.1 while [block] runs, given the server's address. */
        fun serving(files: Map<String, ByteArray>, block: (String) -> Unit) {
            // Loopback, port 0 so the system picks a free port, backlog 0 for the default.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            files.forEach { (name, bytes) ->
                server.createContext("/$name") { exchange ->
                    exchange.use {
                        it.sendResponseHeaders(200, bytes.size.toLong())
                        it.responseBody.write(bytes)
                    }
                }
            }
            server.start()
            try {
                block("http://127.0.0.1:${server.address.port}")
            } finally {
                // The server stops even when the block throws, so a failed assertion does not
                // leave it running.
                server.stop(0)
            }
        }
    }
}
