package com.altatix.completion.buffer

import com.altatix.client.request.BufferSync
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The whole-file text the server holds for each file the client syncs.
 *
 * In-memory only, and bounded: a ceiling on file count and size limits what is held. When the
 * file count ceiling is passed, the file least recently brought goes.
 */
class Buffers(
	private val limit: Int = 32,
	private val maxCharacters: Int = 1_000_000,
) {

	private val held = ConcurrentHashMap<String, Held>()
	private val clock = AtomicLong()

	/**
	 * The buffer for the synced file, having first brought it in line with what the client sent.
	 * Null when the sync cannot be reconciled with what is held, or the resulting text does not
	 * have the length the client claims; the held buffer is then left as it was.
	 *
	 * @throws BufferTooLarge when the file is longer than [maxCharacters].
	 */
	fun bring(sync: BufferSync): Buffer? {
		val text = sync.text
		val claimed = text?.length ?: sync.length
		// This check runs before compute, so an oversized sync throws without touching what is
		// held.
		if (claimed > maxCharacters) throw BufferTooLarge(maxCharacters)

		var brought: Buffer? = null
		held.compute(sync.file) { _, now ->
			val known = now?.buffer
			val buffer = when {
				text != null ->
					// Full text is only accepted when its length matches what the client claims.
					Buffer(sync.owner, sync.version, text).takeIf { text.length == sync.length }
				known == null || known.owner != sync.owner -> null
				// When the version is already held, that buffer is returned and sync.changes are
				// not applied.
				known.version == sync.version -> known
				// Changes apply only on top of the exact version they were made against.
				sync.base == null || known.version != sync.base -> null
				else -> known.changed(sync.version, sync.changes)
			}
			brought = buffer
				?.takeIf { it.text.length == sync.length }
			val kept = brought
			if (kept != null) {
				Held(kept, clock.incrementAndGet())
			} else {
				// Returning the old entry, or null when there was none, leaves the map as it was.
				now
			}
		}
		if (held.size > limit) {
			// At most one file is evicted per call. remove(key, value) skips the entry if a
			// concurrent bring replaced it after the scan.
			held.entries.minByOrNull { it.value.used }?.let { held.remove(it.key, it.value) }
		}
		return brought
	}

	fun clear() {
		held.clear()
	}

	/** Files currently held. */
	val size: Int
		get() = held.size

	private class Held(
		val buffer: Buffer,
		val used: Long,
	)
}
