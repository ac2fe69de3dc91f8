package com.altatix.completion.source

import com.altatix.client.response.CompletionServerResponse

/**
 * What a source returns for one query: its proposals together with what the engine needs to
 * wire it.
 */
class SourceAnswer(
  val candidates: List<Candidate> = emptyList(),
  /** Whether more proposals exist than the ones listed here. */
  val incomplete: Boolean = false,
  /** The typed server response behind this answer, if any. */
  val server: CompletionServerResponse? = null,
  /** The characters that should re-request completions. */
  val triggers: Set<String> = emptySet(),
) {
  companion object {
    /**
     * Shared empty answer with no candidates, not incomplete, no server response and no triggers.
     */
    val NONE = SourceAnswer()
  }
}
