package com.altatix.workspace

import com.altatix.client.response.SymbolResponse
import java.nio.file.Path

/** SKELETON: helper B fills the bodies. */
class CodeIndex(private val root: () -> Path?) {
    fun definitions(name: String, file: String): List<SymbolResponse> = emptyList()
    fun lines(file: String, from: Int, to: Int): Lines? = null
    fun packageOf(file: String): String? = null

    class Lines(val text: String)
}
