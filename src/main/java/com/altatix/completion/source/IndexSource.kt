package com.altatix.completion.source

import com.altatix.workspace.CodeIndex

/** SKELETON: helper B fills the bodies. */
internal class IndexSource(private val index: CodeIndex) : CompletionSource {
    override val name = "index"
    override val tier = Tier.INSTANT
    override suspend fun complete(query: CompletionQuery): SourceAnswer? = null
}
