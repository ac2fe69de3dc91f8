/*
 * Stores byte entries as files, hashed project directories holding hashed context files, under a
 * directory for each version. Construction removes every other version's tree and every entry idle
 * past the policy. get, put, clearAll and stats share the instance lock, so within one process a
 * read never meets a half-done write. A read touches its file's time, which is what the idle sweep
 * measures.
 */
package com.altatix.cache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Instant
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Entries of bytes keyed by a project and a context, one file each under `<home>/v<version>/<project>/<context>`,
 * both names hashed so any key is a safe file name. Opening the space drops other versions and idle entries.
 */
class DiskSpace internal constructor(
    private val home: Path,
    val name: String,
    version: Int,
    val policy: DiskPolicy,
) {
    /**
     * Each version has its own directory, so a change of version leaves old entries out of reach
     * until init deletes them.
     */
    private val data: Path = home.resolve("v$version")

    /** How many [entries] and [bytes], in how many projects ([scopes]). */
    class Stats(val entries: Int, val bytes: Long, val scopes: Int)

    init {
        Files.createDirectories(data)
        // Removes everything beside the current version directory, including trees written under
        // earlier versions.
        home.listDirectoryEntries().filter { it != data }.forEach(::deleteTree)
        val oldest = Instant.now().minus(policy.idle)
        // Entries whose modification time is older than now minus idle are deleted; with 30 days
        // idle, a file last used 31 days ago goes.
        entries().filter { Files.getLastModifiedTime(it).toInstant().isBefore(oldest) }.forEach { it.deleteIfExists() }
    }

    /** The bytes kept for the key, or null; reading counts as a use. */
    @Synchronized
    fun get(project: String, context: String): ByteArray? {
        val file = file(project, context)
        if (!Files.isRegularFile(file)) return null
        // Touching the time on a read counts the read as a use, so an entry read often is never
        // swept as idle.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now()))
        return Files.readAllBytes(file)
    }

    /** Keeps [bytes] for the key, written beside it first and then moved in place whole. */
    @Synchronized
    fun put(project: String, context: String, bytes: ByteArray) {
        val file = file(project, context)
        Files.createDirectories(file.parent)
        // The temporary name starts with a dot, so entries() skips it and stats never count a
        // half-written file.
        val written = Files.createTempFile(file.parent, ".put-", "")
        Files.write(written, bytes)
        // The atomic move replaces the old file whole, so a reader sees either the old bytes or
        // the new, never a mix.
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @Synchronized
    fun clearAll() {
        // Empties the version directory but keeps it, so later puts and stats still find it.
        if (data.isDirectory()) data.listDirectoryEntries().forEach(::deleteTree)
    }

    @Synchronized
    fun stats(): Stats {
        val entries = entries()
        // scopes counts distinct project directories holding at least one entry.
        return Stats(entries.size, entries.sumOf { Files.size(it) }, entries.map { it.parent }.distinct().size)
    }

    private fun file(project: String, context: String): Path = data.resolve(hashed(project)).resolve(hashed(context))

    private fun entries(): List<Path> =
        data.listDirectoryEntries().filter { it.isDirectory() }
            .flatMap { project -> project.listDirectoryEntries().filter { !it.name.startsWith(".") } }

    /**
     * SHA-256 gives 64 lowercase hex characters for any key, so slashes or odd characters in keys
     * cannot escape the directory.
     */
    private fun hashed(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun deleteTree(path: Path) {
        // Reverse order puts children before their parents, so each directory is empty by the time
        // it is deleted.
        Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }
}
