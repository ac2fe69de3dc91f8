package com.altatix.completion

/** A failure carrying a status code. */
class CompletionException(
  val status: Int,
  override val message: String,
) : RuntimeException(message)
