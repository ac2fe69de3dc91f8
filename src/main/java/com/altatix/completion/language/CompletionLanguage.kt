package com.altatix.completion.language

/**
 * Everything the completion engine needs to know about a language.
 *
 * One object per language. Vocabulary, comment syntax, member accessors and naming rules live on
 * the language itself.
 */
interface CompletionLanguage {

  /**
   * Stable identifier.
   */
  val id: String

  /**
   * Display name.
   */
  val title: String

  /**
   * The family this language resolves names within; languages sharing a family (such as
   * TypeScript and JavaScript) share one value here. Defaults to [id].
   */
  val family: String get() = id

  /**
   * File extensions (without dot) this language owns.
   */
  val extensions: Set<String>

  /**
   * Member accessors, longest first — `?.` must win over `.`.
   */
  val accessors: List<String>

  /**
   * Language words worth offering anywhere.
   */
  val keywords: Set<String>

  /**
   * Where a declared type goes in a signature.
   */
  val signatures: SignatureStyle

  /**
   * Import syntax, or `null` for languages that do not import by name.
   */
  val imports: ImportStyle?

  /**
   * Prefixes that begin a comment running to end of line.
   */
  val lineComments: List<String>

  /**
   * Whether [c] may begin an identifier.
   */
  fun nameStart(c: Char): Boolean = c == '_' || c.isLetter()

  /**
   * Whether [c] may continue an identifier.
   */
  fun namePart(c: Char): Boolean = c == '_' || c.isLetterOrDigit()

  /**
   * Whether [text] is a legal identifier in this language.
   */
  fun isName(text: String): Boolean = text.isNotEmpty() && nameStart(text[0]) && text.all(::namePart)
}
