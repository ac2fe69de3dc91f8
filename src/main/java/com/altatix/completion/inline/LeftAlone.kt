package com.altatix.completion.inline

import java.util.Locale

/**
 * Files we don't let the model near: names with a sensitive prefix or suffix, and anything
 * inside a "secrets" directory.
 */
object LeftAlone {
    private val prefixes = listOf(".env", "id_rsa", "id_ed25519", "id_ecdsa", "id_dsa")
    private val suffixes = listOf(".pem", ".key", ".p12", ".pfx", ".keystore", ".jks")

    fun matches(path: String): Boolean {
        val parts = path.split('/').filter { it.isNotEmpty() }
        // The name is the last non-empty segment, so an empty path never matches.
        val name = parts.lastOrNull()?.lowercase(Locale.ROOT) ?: return false
        // Prefix test, so ".env.local" matches too.
        if (prefixes.any { name.startsWith(it) }) return true
        if (suffixes.any { name.endsWith(it) }) return true
        // Only directories count: "a/Secrets/x" matches, but a file named secrets doesn't.
        if (parts.dropLast(1).any { it.equals("secrets", ignoreCase = true) }) return true
        return false
    }
}
