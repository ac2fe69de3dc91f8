package com.altatix.completion.language

/**
 * What the caller still needs in order to write an import.
 *
 * The text of the file is passed so the rule can look at the statements already written in it.
 */
class ImportNeed(
    val name: String,
    val owner: String,
    val file: String,
    val text: String,
    val declaredIn: String,
    val packageOf: (String) -> String?,
    val declaration: String,
)
