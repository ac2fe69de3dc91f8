package com.altatix.completion.language

/**
 * Writes an import the way a language spells one.
 */
fun interface ImportStyle {
    /**
     * Returns null when the name needs no import or cannot get one.
     */
    fun importOf(need: ImportNeed): ImportEdit?
}
