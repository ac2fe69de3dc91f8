package com.altatix.completion.buffer

/**
 * Thrown when a synced file is longer than [maxCharacters]; completion is turned off in it.
 */
class BufferTooLarge(
	val maxCharacters: Int,
) : RuntimeException("The file is longer than $maxCharacters characters; completion is off in it.")
