package com.altatix.completion

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Latest-wins keyed async: a later call for the same [key] supersedes an earlier one, and
 * only the result of the most recent call per key is returned.
 *
 * A run is a child coroutine of the caller, so cancelling it propagates a cooperative
 * cancel into the work. A superseded run yields null, while a cancel of the caller
 * surfaces as CancellationException. A finished run removes its entry only if it is
 * still the registered one, so a newer run for the same key stays in place.
 */
class Latest {
    /**
     * One entry per key, holding the Deferred of the most recent call; it is removed when that
     * call finishes.
     */
    private val running = ConcurrentHashMap<String, Deferred<*>>()

    /**
     * Runs [work] for [key], cancelling any earlier run on the same key. Returns null only
     * when this call is superseded by a newer same-key call. Cancelling the caller's own
     * job rethrows ([CancellationException]).
     */
    suspend fun <T> of(key: String, work: suspend () -> T): T? = coroutineScope {
        // Lazy start means the work begins only at await, after this run is registered, so a newer
        // call can always find and cancel it.
        val mine = async(start = CoroutineStart.LAZY) { work() }
        // put returns the previous run for this key, which is cancelled; with no earlier run it
        // returns null and nothing is cancelled.
        running.put(key, mine)?.cancel()
        try {
            mine.await()
        } catch (e: CancellationException) {
            // If this run was not cancelled, the exception came from the work itself.
            if (!mine.isCancelled) throw e
            // Superseded by a newer same-key call → null (it handles the key now). A parent
            // cancel also cancels the work, so re-check the caller's job to surface it.
            if (!currentCoroutineContext().isActive) throw e
            null
        } finally {
            running.remove(key, mine) // identity-guarded: keep a newer run for this key
        }
    }
}
