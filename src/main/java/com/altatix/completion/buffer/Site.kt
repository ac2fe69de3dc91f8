/*
 * Finds the name fragment that ends at the cursor by scanning back over name characters from the
 * offset. It then checks whether one of the language's accessors sits just before that fragment,
 * and if so takes the name before the accessor as the receiver. Finally it scans forward from the
 * offset to the end of the name and records whether a '(' follows.
 */
package com.altatix.completion.buffer

import com.altatix.completion.language.CompletionLanguage

/**
 * Where the cursor sits as a completion request sees it: the name fragment under it, and what,
 * if anything, it hangs off.
 */
class Site(
	val from: Int,
	val offset: Int,
	val typed: String,
	val accessor: String?,
	val receiver: String?,
	val called: Boolean,
) {

	val member: Boolean
		get() = accessor != null

	companion object {

		fun at(text: String, offset: Int, language: CompletionLanguage): Site {
			var from = offset
			while (from > 0 && language.namePart(text[from - 1])) {
				from--
			}
			// Skips leading name-part characters that cannot start a name, so typed always begins
			// at a valid name start or is empty.
			while (from < offset && !language.nameStart(text[from])) {
				from++
			}
			val accessor = language.accessors
				.firstOrNull { accessor -> text.regionMatches(from - accessor.length, accessor, 0, accessor.length) && from >= accessor.length }
			var receiverStart = from - (accessor?.length ?: 0)
			val receiverEnd = receiverStart
			if (accessor != null) {
				while (receiverStart > 0 && language.namePart(text[receiverStart - 1])) {
					receiverStart--
				}
			}
			// The receiver stays null unless it is non-empty and begins with a name start.
			val receiver = text.substring(receiverStart, receiverEnd)
				.takeIf { it.isNotEmpty() && language.nameStart(it[0]) }
			// Scans past the rest of the name after the cursor, so a cursor inside "fo|o(" still
			// counts as called.
			var called = offset
			while (called < text.length && language.namePart(text[called])) {
				called++
			}
			return Site(
				from = from,
				offset = offset,
				typed = text.substring(from, offset),
				accessor = accessor,
				receiver = receiver.takeIf { accessor != null },
				called = called < text.length && text[called] == '(',
			)
		}
	}
}
