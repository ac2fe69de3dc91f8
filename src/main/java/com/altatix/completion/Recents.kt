package com.altatix.completion

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import com.altatix.client.Json
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import tools.jackson.core.type.TypeReference

/**
 * Which suggestions the user has chosen, how often and when, per project and context. Persisted
 * in [space] when there is one, otherwise kept in memory only.
 */
internal class Recents(
    private val space: DiskSpace?,
    scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private data class Key(val project: String, val context: String)

    private class Chosen(val count: Int, val at: Long)

    /**
     * Values are never mutated, only replaced whole through compute or putIfAbsent, so a reader
     * always sees one consistent map.
     */
    private val contexts = ConcurrentHashMap<Key, Map<String, Chosen>>()

    private data object Cleared

    // Disk writes are ordered by this channel rather than fired as their own coroutines, so they
    // can not race and the last save is always the last choice.
    private val writes = Channel<Any>(capacity = Channel.UNLIMITED)

    init {
        scope.launch {
            for (write in writes) {
                when (write) {
                    is Key -> runCatching { runInterruptible(Dispatchers.IO) { save(write) } }
                    Cleared ->
                        // Wipes the whole space, then writes back whatever has been chosen since
                        // the clear.
                        runCatching {
                            runInterruptible(Dispatchers.IO) {
                                space?.clearAll()
                                // Contexts cleared from memory are gone from the key set, so only
                                // choices made after the clear are written.
                                contexts.keys.forEach(::save)
                            }
                        }
                    is CompletableDeferred<*> -> (write as CompletableDeferred<Unit>).complete(Unit)
                }
            }
        }
    }

    /**
     * Chosen-times per label for one context, as a function usable as a ranking signal. Labels
     * never chosen count as 0.
     */
    suspend fun counts(project: String, context: String): (String) -> Int {
        val labels = contexts[Key(project, context)] ?: load(project, context)
        // The lambda holds the map as it was at the call, so later choices don't change its
        // answers.
        return { label -> labels[label]?.count ?: 0 }
    }

    suspend fun chosen(project: String, context: String, label: String) {
        // Empty labels and those over LONGEST characters are never remembered.
        if (label.isEmpty() || label.length > LONGEST) return
        load(project, context)
        val now = clock()
        // Loading first matters: a compute on an absent key starts from empty, and the next save
        // would overwrite the stored choices with just this one.
        contexts.compute(Key(project, context)) { _, labels -> bump(labels, label, now) }
        writes.send(Key(project, context))
    }

    /** Waits for every write queued before it to land. */
    suspend fun flush() {
        // The deferred is completed only once the loop reaches it, after every earlier write has
        // run.
        CompletableDeferred<Unit>().let {
            writes.send(it)
            it.await()
        }
    }

    /** Forgets every remembered choice. */
    fun clear() {
        contexts.clear()
        space?.clearAll()
        // Also queue a wipe. A write for a context can already be queued behind this point —
        // left alone it would run after the clearAll and put that one entry back on disk.
        writes.trySend(Cleared)
    }

    /** Puts this store's disk space in [registry]; does nothing when there is no space. */
    fun register(registry: CacheRegistry) {
        val kept = space ?: return
        registry.register(
            kept.name,
            inspect = {
                val stats = kept.stats()
                CacheReport(kept.name, "disk", stats.entries, stats.bytes, stats.scopes, knobs = CacheRegistry.words(kept.policy))
            },
            empty = { clear() },
        )
    }

    private suspend fun load(project: String, context: String): Map<String, Chosen> {
        contexts[Key(project, context)]?.let { return it }
        // Missing, unreadable or failing reads all become an empty map, so a bad file only costs
        // its history.
        val stored = runCatching {
            runInterruptible(Dispatchers.IO) { space?.get(project, context) }?.let { bytes ->
                Json.mapper.readValue(bytes, STORED).mapValues { (_, value) ->
                    Chosen(value.getOrElse(0) { 0L }.toInt(), value.getOrElse(1) { 0L })
                }
            }
        }.getOrNull() ?: emptyMap()
        // putIfAbsent, because a first choice can have landed while this read was on its way;
        // overwriting would silently forget it
        return contexts.putIfAbsent(Key(project, context), stored) ?: stored
    }

    private fun save(key: Key) {
        val labels = contexts[key] ?: return
        // A context loaded with nothing stored and never chosen writes no file.
        if (labels.isEmpty()) return
        val space = space ?: return
        val stored = labels.mapValues { (_, chosen) -> listOf(chosen.count.toLong(), chosen.at) }
        val bytes = Json.mapper.writeValueAsBytes(stored)
        space.put(key.project, key.context, bytes)
    }

    /** Keeps the most recently chosen [MOST] labels, so the file stays small and current. */
    private fun bump(labels: Map<String, Chosen>?, label: String, now: Long): Map<String, Chosen> {
        val current = labels ?: emptyMap()
        // A label chosen twice before is stored with count 3 and the current time.
        val count = (labels?.get(label)?.count ?: 0) + 1
        val next = current + (label to Chosen(count, now))
        if (next.size <= MOST) return next
        // Only past MOST is anything dropped; with 401 labels, the one with the oldest time goes.
        return next.entries.sortedByDescending { it.value.at }.take(MOST).associate { it.key to it.value }
    }

    companion object {
        const val SPACE = "completion-chosen"

        private const val VERSION = 1

        /** Idle time given to the space's disk policy: ninety days. */
        val IDLE: Duration = Duration.ofDays(90)

        /** How many labels to remember per context before letting the least recent go. */
        const val MOST = 400
        private const val LONGEST = 200

        /** Opens this store's space in [cache]. */
        fun space(cache: DiskCache): DiskSpace = cache.space(SPACE, VERSION, DiskPolicy(IDLE))
        /**
         * Each label maps to a count and a time, in that order.
         */
        private val STORED =
            object : TypeReference<Map<String, List<Long>>>() {}
    }
}
