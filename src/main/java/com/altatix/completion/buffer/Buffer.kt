package com.altatix.completion.buffer

import com.altatix.client.request.BufferChange
import org.eclipse.lsp4j.Position

/**
 * Document text as of some version, with conversion between offsets and LSP positions.
 * Immutable; [changed] builds a new buffer rather than mutating.
 */
class Buffer(
	val owner: String,
	val version: Int,
	val text: String,
) {

	/** Start offset of every line, line 0 first. */
	private val lineStarts: IntArray by lazy(LazyThreadSafetyMode.PUBLICATION) {
		val starts = ArrayList<Int>()
		starts.add(0)
		var i = 0
		while (i < text.length) {
			val c = text[i]
			// A CRLF pair counts as one break: step onto the \n so the next line starts after
			// both. A lone \r or \n also ends a line.
			if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') {
				i++
			}
			when (c) {
				'\n', '\r' -> starts.add(i + 1)
				else -> {}
			}
			i++
		}
		starts.toIntArray()
	}

	fun positionOf(offset: Int): Position {
		require(offset in 0..text.length) { "Offset $offset is outside the buffer" }
		val found = lineStarts.binarySearch(offset)
		// A miss gives -(insertion point) - 1, so -found - 2 is the line whose start precedes
		// offset: with starts [0, 4], offset 6 gives -3, so line 1.
		val line = if (found >= 0) found else -found - 2
		return Position(line, offset - lineStarts[line])
	}

	/** Null when the position does not land on real text. */
	fun offsetOf(position: Position): Int? {
		if (position.line !in lineStarts.indices || position.character < 0) {
			return null
		}
		val start = lineStarts[position.line]
		val next = if (position.line + 1 < lineStarts.size) lineStarts[position.line + 1] else text.length
		// The line ends before its break, which is \n, \r or \r\n.
		val end = start + text.substring(start, next).trimEnd('\n', '\r').length
		return (start + position.character).takeIf { it <= end }
	}

	/**
	 * The buffer after [changes], or null when they cannot be applied to what we hold (a range
	 * out of bounds, or an overlap).
	 */
	fun changed(version: Int, changes: List<BufferChange>): Buffer? {
		if (changes.isEmpty()) {
			return Buffer(owner, version, text)
		}
		val ordered = changes.sortedBy { it.from }
		val result = StringBuilder(text.length + ordered.sumOf { it.insert.length })
		var at = 0
		for (change in ordered) {
			// With changes sorted by from, one starting before the previous change's end overlaps
			// it. Changes that only touch are allowed.
			if (change.from < at || change.to < change.from || change.to > text.length) {
				return null
			}
			result.append(text, at, change.from).append(change.insert)
			at = change.to
		}
		result.append(text, at, text.length)
		return Buffer(owner, version, result.toString())
	}
}
