package com.altatix.languagehost

import java.nio.file.Path
import kotlin.time.Duration

/** SKELETON: helper A fills the bodies. */
class LanguageAdapter(
    val id: String,
    val title: String,
    val settle: Duration,
    val languages: Map<String, String>,
) {
    fun languageOf(file: String): String? = TODO()
    fun projectOf(folder: Path, file: Path): Path = TODO()

    companion object {
        val all: List<LanguageAdapter> = emptyList()
    }
}
