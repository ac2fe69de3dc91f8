package com.altatix.completion.snippet

/** A tab stop: a span in the snippet text, or an empty span for `$0`. */
data class Slot(val from: Int, val to: Int)
