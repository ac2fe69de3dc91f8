package com.altatix.languagehost

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** SKELETON: helper A fills the bodies. */
class LanguageHost(
    private val folder: Path?,
    private val adapters: List<LanguageAdapter>,
    private val scope: CoroutineScope,
) {
    fun folder(): Path? = folder
    fun adapterFor(file: String): LanguageAdapter? = null
    suspend fun start(adapter: LanguageAdapter, project: Path): ServerStart = TODO()
    fun running(adapterId: String, project: Path): RunningServer? = TODO()
    fun state(adapter: LanguageAdapter, project: Path): ServerState = TODO()
    fun stop(server: RunningServer): Unit = TODO()
}
