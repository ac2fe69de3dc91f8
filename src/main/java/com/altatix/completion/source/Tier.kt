package com.altatix.completion.source

/**
 * Where a proposal comes from.
 */
enum class Tier(val id: String) {
  INSTANT("instant"),
  SERVER("server"),
  ;

  companion object {
    /**
     * Ids must match exactly, including case. An unknown id gives null.
     */
    fun of(id: String): Tier? = entries.firstOrNull { it.id == id }
  }
}
