package com.altatix.completion.snippet

/**
 * A resolved snippet: the [text] ready to insert and the [slots] to visit. A callable item reads
 * `name()` with a slot between the parens when it takes arguments.
 */
data class Snippet(val text: String, val slots: List<Slot> = emptyList()) {
  companion object {
    /**
     * For "foo" the text is "foo()" and the slot sits at 4, between the parens.
     */
    fun call(name: String, arguments: Boolean): Snippet =
      if (arguments) Snippet("$name()", listOf(Slot(name.length + 1, name.length + 1))) else Snippet("$name()")
  }
}
