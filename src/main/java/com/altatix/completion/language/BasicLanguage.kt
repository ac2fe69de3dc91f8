package com.altatix.completion.language

/**
 * A data-driven [CompletionLanguage] — every language in the registry is an instance of this
 * rather than a dedicated class.
 */
open class BasicLanguage(
  override val id: String,
  override val title: String,
  override val extensions: Set<String>,
  override val keywords: Set<String>,
  override val accessors: List<String> = listOf("."),
  override val signatures: SignatureStyle = SignatureStyle.RESULT_AFTER,
  override val imports: ImportStyle? = null,
  override val lineComments: List<String> = listOf("//"),
  // Extra characters allowed in a name, on top of letters, digits and `_`.
  private val alsoInNames: String = "",
  // Those of [alsoInNames] that may also begin a name; Ruby's `?` and `!` only end one.
  private val alsoStartingNames: String = alsoInNames,
  // Languages that resolve names alike share a family; defaults to the language's own id.
  override val family: String = id,
) : CompletionLanguage {

  override fun nameStart(c: Char) = c == '_' || c.isLetter() || alsoStartingNames.contains(c)

  override fun namePart(c: Char) = c == '_' || c.isLetterOrDigit() || alsoInNames.contains(c)
}
