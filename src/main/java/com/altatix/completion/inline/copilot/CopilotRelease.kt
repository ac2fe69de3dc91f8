/*
 * Picks the pinned Copilot server tarball for this machine. pinned maps the JVM's os.name and
 * os.arch to npm's platform names, requires a known checksum for that pair, finds npm's registry
 * and builds the tarball's URI. Any step that cannot decide returns null, which leaves no release
 * for this machine.
 */
package com.altatix.completion.inline.copilot

import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * One published build of Copilot's language server: its [version], the [url] of its npm tarball and the
 * [sha512] of that tarball in base64, as the registry publishes it in `dist.integrity`.
 */
class CopilotRelease(val version: String, val url: URI, val sha512: String) {
    companion object {
        /** The pinned version of `@github/copilot-language-server-<os>-<arch>`. */
        const val VERSION = "1.550.0"

        /**
         * The pinned tarballs' checksums by `<os>-<arch>`: only the builds whose checksum could be read from the
         * registry; any other machine has no release.
         */
        private val SHA512 = mapOf(
            "linux-x64" to "toHRmV07zIMp4XTM/xWUh9iA7LzSlsBjp4IKYHEdMv/aOqPdKOeep6Hg7V09KUIIQjH01NNGN+Q+6GozyQ+GJw==",
        )

        /** The pinned build for this operating system and processor, or null when there is none. */
        fun pinned(): CopilotRelease? {
            // Lowercased with a fixed locale so the prefix tests below do not vary with the
            // default locale.
            val name = System.getProperty("os.name").lowercase(Locale.ROOT)
            val os = when {
                name.startsWith("linux") -> "linux"
                name.startsWith("mac") -> "darwin"
                name.startsWith("windows") -> "win32"
                else -> return null
            }
            // The JVM reports amd64 or x86_64 for the same processor family, and aarch64 or arm64
            // for the other; both collapse to npm's names.
            val arch = when (System.getProperty("os.arch")) {
                "amd64", "x86_64" -> "x64"
                "aarch64", "arm64" -> "arm64"
                else -> return null
            }
            // Only pairs in SHA512 go on, so macOS or Windows return null here even though their
            // names map above.
            val sha512 = SHA512["$os-$arch"] ?: return null
            val registry = registry()?.trimEnd('/') ?: return null
            val packageName = "copilot-language-server-$os-$arch"
            // A registry of `<registry>/` gives
            // `<registry>/@github/copilot-language-server-linux-x64/-/copilot-language-server-linux-x64-1.550.0.tgz`,
            // the trailing slash trimmed first.
            return CopilotRelease(VERSION, URI("$registry/@github/$packageName/-/$packageName-$VERSION.tgz"), sha512)
        }

        /** npm's own registry setting: `npm_config_registry`, else what `npm config get registry` prints. */
        private fun registry(): String? =
            System.getenv("npm_config_registry")?.takeIf { it.isNotBlank() }
                ?: runCatching {
                    // Merging stderr into stdout means one stream to read, so a full error pipe
                    // cannot stall the process. If npm is missing, start throws and runCatching
                    // returns null.
                    val npm = ProcessBuilder("npm", "config", "get", "registry").redirectErrorStream(true).start()
                    val printed = npm.inputStream.bufferedReader().readText().trim()
                    // The output is read to its end before waitFor. It counts only if npm exits 0
                    // within 30 seconds and printed something starting with http, which rules out
                    // error text.
                    printed.takeIf { npm.waitFor(30, TimeUnit.SECONDS) && npm.exitValue() == 0 && it.startsWith("http") }
                }.getOrNull()
    }
}
