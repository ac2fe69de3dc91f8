/*
 * Builds one BasicLanguage per supported language from keyword text and syntax settings, gathers
 * them in a list, and indexes every file extension to its language so that a file path can be
 * resolved. The keyword text passes through words when each language is constructed. The extension
 * index is built once from all, so a language is found by path only if it is listed there. Paths
 * whose extension is not in the index get a plain-text language with no keywords and no imports.
 */
package com.altatix.completion.language

/**
 * The registry, and the keywords and syntax quirks it carries.
 *
 * Adding a language means writing one of these and listing it in [all] — [of] picks it up with
 * no other change.
 *
 * The keyword sets are small: enough to offer something, not a parser.
 */
object CompletionLanguages {

  /**
   * Splits on spaces and newlines only, and filter drops the empty pieces left by the raw strings'
   * indentation and line breaks; the set merges repeats, e.g. "\n  a b\n" gives "", "", "", "a",
   * "b", "" and then {a, b}.
   */
  private fun words(text: String): Set<String> = text.split(' ', '\n').filter(String::isNotBlank).toSet()

  /**
   * The accessors are ordered so that the two-character "?." and "::" come before ".", which keeps
   * the longest-first rule of CompletionLanguage.accessors.
   */
  val kotlin = BasicLanguage(
    id = "kotlin", title = "Kotlin",
    extensions = setOf("kt", "kts"),
    keywords = words(
      """
      abstract annotation as break by catch class companion const constructor continue crossinline data do else enum
      expect external false final finally for fun if import in infix init inline inner interface internal is lateinit
      noinline null object open operator out override package private protected public reified return sealed super
      suspend tailrec this throw true try typealias val value var vararg when where while
      """,
    ),
    accessors = listOf("?.", "::", "."),
    imports = Imports.jvm(),
  )

  /**
   * Because alsoStartingNames defaults to alsoInNames, "$" may both begin and continue a Java
   * name, so isName("$x") is true.
   */
  val java = BasicLanguage(
    id = "java", title = "Java",
    extensions = setOf("java"),
    keywords = words(
      """
      abstract assert boolean break byte case catch char class continue default do double else enum extends false
      final finally float for if implements import instanceof int interface long native new null package private
      protected public record return sealed short static super switch synchronized this throw throws transient true
      try var void volatile while yield
      """,
    ),
    accessors = listOf("::", "."),
    signatures = SignatureStyle.RESULT_BEFORE,
    imports = Imports.jvm(";"),
    alsoInNames = "$",
  )

  // TypeScript and JavaScript share one grammar, so one keyword set serves both.
  private val ecmaScriptWords = words(
    """
    async await break case catch class const continue debugger default delete do else export extends false finally
    for from function get if import in instanceof let new null of return set static super switch this throw true try
    typeof undefined var void while with yield
    """,
  )

  /**
   * Its keywords are the shared ECMAScript set plus the TypeScript-only words, and it shares
   * family "ecmascript" with javascript.
   */
  val typescript = BasicLanguage(
    id = "typescript", title = "TypeScript",
    family = "ecmascript",
    extensions = setOf("ts", "mts", "cts", "tsx"),
    keywords = ecmaScriptWords + words(
      """
      abstract any as asserts boolean declare enum implements infer interface is keyof module namespace never number
      object override private protected public readonly satisfies string symbol type unique unknown
      """,
    ),
    accessors = listOf("?.", "."),
    imports = Imports.ecmaScript,
    alsoInNames = "$",
  )

  /**
   * Uses the same ecmaScriptWords set and the same family as typescript, so the two differ here
   * only in id, title and extensions.
   */
  val javascript = BasicLanguage(
    id = "javascript", title = "JavaScript",
    family = "ecmascript",
    extensions = setOf("js", "mjs", "cjs", "jsx"),
    keywords = ecmaScriptWords,
    accessors = listOf("?.", "."),
    imports = Imports.ecmaScript,
    alsoInNames = "$",
  )

  /**
   * Keeps the default "." accessor and RESULT_AFTER signatures, replaces "//" with "#" as the
   * line-comment prefix, and has no import style.
   */
  val python = BasicLanguage(
    id = "python", title = "Python",
    extensions = setOf("py", "pyi"),
    keywords = words(
      """
      False None True and as assert async await break case class continue def del elif else except finally for from
      global if import in is lambda match nonlocal not or pass raise return try while with yield
      """,
    ),
    lineComments = listOf("#"),
  )

  /**
   * Everything except the keywords and RESULT_BARE comes from the BasicLanguage defaults: "." as
   * accessor, "//" comments and no import style.
   */
  val go = BasicLanguage(
    id = "go", title = "Go",
    extensions = setOf("go"),
    keywords = words(
      """
      break case chan const continue default defer else fallthrough false for func go goto if import interface map
      nil package range return select struct switch true type var
      """,
    ),
    signatures = SignatureStyle.RESULT_BARE,
  )

  /**
   * The comment prefixes "///" and "//!" are listed before "//", in the same longest-first order
   * as the accessors.
   */
  val rust = BasicLanguage(
    id = "rust", title = "Rust",
    extensions = setOf("rs"),
    keywords = words(
      """
      as async await break const continue crate dyn else enum extern false fn for if impl in let loop match mod move
      mut pub ref return self Self static struct super trait true type unsafe use where while
      """,
    ),
    accessors = listOf("::", "."),
    lineComments = listOf("///", "//!", "//"),
  )

  /**
   * Swift marks "///" as a separate comment prefix ahead of "//", and like Kotlin it places "?."
   * before ".".
   */
  val swift = BasicLanguage(
    id = "swift", title = "Swift",
    extensions = setOf("swift"),
    keywords = words(
      """
      actor as associatedtype async await break case catch class continue default defer deinit do else enum extension
      fallthrough false fileprivate final for func guard if import in init inout internal is lazy let mutating nil open
      override private protocol public repeat rethrows return self Self static struct subscript super switch throw
      throws true try typealias var weak where while
      """,
    ),
    accessors = listOf("?.", "."),
    lineComments = listOf("///", "//"),
  )

  /**
   * Its signatures are RESULT_BEFORE, the same style as Java and C++, and "///" precedes "//".
   */
  val csharp = BasicLanguage(
    id = "csharp", title = "C#",
    extensions = setOf("cs"),
    keywords = words(
      """
      abstract as async await base bool break byte case catch char class const continue decimal default delegate do
      double else enum event false finally float for foreach if in int interface internal is lock long namespace new
      null object out override private protected public readonly record ref return sealed static string struct switch
      this throw true try typeof using var virtual void while yield
      """,
    ),
    accessors = listOf("?.", "."),
    signatures = SignatureStyle.RESULT_BEFORE,
    lineComments = listOf("///", "//"),
  )

  /**
   * A single language serves both the C and the C++ extensions; "->" and "::" come before "."
   * among the accessors.
   */
  val cpp = BasicLanguage(
    id = "cpp", title = "C++",
    extensions = setOf("c", "h", "cc", "cpp", "cxx", "hpp", "hh"),
    keywords = words(
      """
      auto bool break case catch char class const constexpr continue default delete do double else enum explicit
      extern false float for friend if inline int long namespace new noexcept nullptr operator private protected public
      return short signed sizeof static struct switch template this throw true try typedef typename union unsigned
      using virtual void volatile while
      """,
    ),
    accessors = listOf("->", "::", "."),
    signatures = SignatureStyle.RESULT_BEFORE,
  )

  /**
   * With "?!" in alsoInNames and an empty alsoStartingNames, "empty?" and "defined?" count as
   * names but "?x" does not.
   */
  val ruby = BasicLanguage(
    id = "ruby", title = "Ruby",
    extensions = setOf("rb"),
    keywords = words(
      """
      alias and begin break case class def defined? do else elsif end ensure false for if in module next nil not or
      redo rescue retry return self super then true undef unless until when while yield
      """,
    ),
    accessors = listOf("&.", "::", "."),
    lineComments = listOf("#"),
    alsoInNames = "?!",
    alsoStartingNames = "",
  )

  /**
   * "?->" is three characters, so it comes first, ahead of "->" and "::"; there is no "."
   * accessor. "$" may begin a name, so isName("\$var") is true.
   */
  val php = BasicLanguage(
    id = "php", title = "PHP",
    extensions = setOf("php"),
    keywords = words(
      """
      abstract and array as break callable case catch class clone const continue declare default do echo else elseif
      empty enum extends false final finally fn for foreach function global if implements include instanceof interface
      isset match namespace new null or private protected public readonly require return static switch throw trait
      true try use var while yield
      """,
    ),
    accessors = listOf("?->", "->", "::"),
    lineComments = listOf("//", "#"),
    alsoInNames = "$",
  )

  // Plain text: no imports, no keywords.
  val plain = BasicLanguage(
    id = "plaintext", title = "",
    extensions = emptySet(),
    keywords = emptySet(),
    lineComments = listOf("//", "#", "--"),
  )

  /**
   * plain is left out of this list, so it gets no extensions in the index and is reached only as
   * the fallback in of.
   */
  val all: List<CompletionLanguage> = listOf(
    kotlin, java, typescript, javascript, python, go, rust, swift, csharp, cpp, ruby, php,
  )

  /**
   * Each extension becomes a pair with its language; if two languages listed the same extension,
   * toMap would keep the later one. None of the sets shown here overlap.
   */
  private val byExtension: Map<String, CompletionLanguage> = all.flatMap { language ->
    language.extensions.map { it to language }
  }.toMap()

  /**
   * The language for [file]'s path, or [plain] when unknown.
   */
  fun of(file: String): CompletionLanguage {
    // Takes the part after the last '/', then the text after its last '.', or "" when there is no
    // dot, and lowercases it. For example, "src/App.TSX" becomes "App.TSX", then "TSX", then
    // "tsx", while "Makefile" becomes "".
    val extension = file.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    // No language lists "" as an extension, so paths without a dot always resolve to plain.
    return byExtension[extension] ?: plain
  }
}
