package com.altatix.completion.source

import com.altatix.completion.buffer.Buffer
import com.altatix.completion.buffer.Site
import com.altatix.completion.language.CompletionLanguage
import com.altatix.completion.match.MatchCase
import java.nio.file.Path

/** A completion request, with everything a source may need to answer it. */
class CompletionQuery(
    /** The path of the project being completed in. */
    val folder: Path,
    /** The file being completed in. */
    val file: String,
    /** The language of the file. */
    val language: CompletionLanguage,
    val buffer: Buffer,
    val site: Site,
    /** The character that opened the prompt, if any. */
    val trigger: String? = null,
    /** Whether the client asks for the rest of an incomplete list. */
    val again: Boolean = false,
    /** Which typed characters must match a candidate's in case. */
    val case: MatchCase = MatchCase.FIRST,
)
