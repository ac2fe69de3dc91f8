/*
 * Keeps a named pair of callbacks for each cache, one to report on it and one to empty it, so the
 * HTTP routes can list and clear caches without knowing their types. Callers register at startup.
 * Reads and writes can come from any server thread.
 */
package com.altatix.cache

import java.util.concurrent.ConcurrentHashMap

/** The caches the bridge keeps, so they can be inspected and emptied by name. */
class CacheRegistry {
    private class Registered(val inspect: () -> CacheReport, val empty: () -> Unit)

    /**
     * Concurrent so registration and the request threads can touch it together; registering a name
     * again replaces the earlier callbacks.
     */
    private val caches = ConcurrentHashMap<String, Registered>()

    fun register(name: String, inspect: () -> CacheReport, empty: () -> Unit) {
        caches[name] = Registered(inspect, empty)
    }

    /** The report of every registered cache, by name. */
    fun reports(): List<CacheReport> = caches.entries.sortedBy { it.key }.map { it.value.inspect() }

    /** Empties the cache [name]; false when there is none by that name. */
    fun empty(name: String): Boolean {
        // An unknown name empties nothing and returns false, which the route turns into a 404.
        val cache = caches[name] ?: return false
        cache.empty()
        return true
    }

    companion object {
        /** The [policy] in words, as a report's knobs. */
        fun words(policy: DiskPolicy): Map<String, String> = mapOf("idle" to "removed after ${policy.idle.toDays()} days unused")
    }
}

/** What one cache holds: [entries] taking [bytes], over [scopes] projects, and its settings in words. */
class CacheReport(
    val name: String,
    val kind: String,
    val entries: Int,
    val bytes: Long,
    val scopes: Int,
    val knobs: Map<String, String>,
)
