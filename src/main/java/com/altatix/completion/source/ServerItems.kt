package com.altatix.completion.source

import com.altatix.client.request.BufferChange
import com.altatix.completion.Markup
import com.altatix.completion.buffer.Buffer
import com.altatix.completion.snippet.Snippet
import com.altatix.completion.snippet.Snippets
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionItemTag
import org.eclipse.lsp4j.InsertTextFormat
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit

/**
 * Turns LSP completion items into the uniform [Candidate] shape.
 */
object ServerItems {
  fun candidate(
    item: CompletionItem,
    query: CompletionQuery,
    resolves: Boolean,
    payload: Any? = item,
  ): Candidate {
    val edit = item.textEdit

    // Where the item lands: a plain edit's range, or the insert range of an insert/replace edit.
    val range = edit?.let { if (it.isLeft) it.left.range else it.right.insert }

    // Null when the item has no edit, or its range does not start at or before the cursor on the
    // cursor's line. Such items are still kept and land at the query site's start instead.
    val anchor = range?.let { start(it, query) }

    // The edit's text goes only with its own anchor. When the anchor is rejected, insertText or
    // the label is inserted at the query site instead.
    val text = edit?.takeIf { anchor != null }?.let { if (it.isLeft) it.left.newText else it.right.newText }
      ?: item.insertText ?: item.label

    val labels = item.labelDetails

    // Resolve is requested only when the source resolves and the item still lacks documentation or
    // additional edits.
    return Candidate(
      label = item.label,
      kind = kind(item.kind),
      from = anchor ?: query.site.from,
      insert = if (item.insertTextFormat == InsertTextFormat.Snippet) {
        Snippets.parse(text)
      } else {
        // A plain insert must land verbatim: no `${}` becomes a mirror, no `$1` a tab stop.
        Snippet(text)
      },
      filter = item.filterText ?: item.label,
      detail = labels?.detail?.takeIf { it.isNotBlank() },
      type = item.detail?.takeIf { it.isNotBlank() },
      origin = labels?.description?.takeIf { it.isNotBlank() },
      deprecated = item.deprecated == true ||
        item.tags.orEmpty().contains(CompletionItemTag.Deprecated),
      preselect = item.preselect == true,
      order = item.sortText ?: item.label,
      edits = changes(item.additionalTextEdits, query.buffer),
      resolvable = resolves && (item.documentation == null || item.additionalTextEdits == null),
      documentation = Markup.of(item.documentation),
      payload = payload,
    )
  }

  /**
   * The document offset an item's edit starts at — or null when the edit starts after the cursor,
   * not on the cursor's line, or outside this buffer.
   */
  private fun start(range: Range, query: CompletionQuery): Int? {
    val from = query.buffer.offsetOf(range.start) ?: return null

    return from.takeIf {
      // Example: the cursor is at offset 10 on line 2. An edit starting at offset 12, or at offset
      // 4 on line 1, yields null.
      it <= query.site.offset && range.start.line == query.buffer.positionOf(query.site.offset).line
    }
  }

  /**
   * An edit whose start or end has no offset in this buffer is dropped, not clamped.
   */
  fun changes(edits: List<TextEdit>?, buffer: Buffer): List<BufferChange> = edits.orEmpty().mapNotNull { edit ->
    val from = buffer.offsetOf(edit.range.start) ?: return@mapNotNull null
    val to = buffer.offsetOf(edit.range.end) ?: return@mapNotNull null

    // An inverted range, where the end comes before the start, is also dropped. Equal offsets are
    // kept as a pure insertion.
    BufferChange(from, to, edit.newText).takeIf { from <= to }
  }

  /**
   * Several LSP kinds share one label, and a missing kind reads as "text".
   */
  private fun kind(kind: CompletionItemKind?): String = when (kind) {
    CompletionItemKind.Method -> "method"
    CompletionItemKind.Function -> "function"
    CompletionItemKind.Constructor -> "constructor"
    CompletionItemKind.Field -> "field"
    CompletionItemKind.Variable -> "variable"
    CompletionItemKind.Property -> "property"
    CompletionItemKind.Class -> "class"
    CompletionItemKind.Interface -> "interface"
    CompletionItemKind.Module -> "module"
    CompletionItemKind.Enum -> "enum"
    CompletionItemKind.Keyword, CompletionItemKind.Operator -> "keyword"
    CompletionItemKind.Snippet -> "snippet"
    CompletionItemKind.Constant, CompletionItemKind.EnumMember -> "constant"
    CompletionItemKind.TypeParameter, CompletionItemKind.Unit -> "type"
    CompletionItemKind.Value, CompletionItemKind.Color,
    CompletionItemKind.Event, CompletionItemKind.Reference,
      -> "value"
    CompletionItemKind.Struct -> "struct"
    CompletionItemKind.File, CompletionItemKind.Folder -> "file"
    CompletionItemKind.Text, null -> "text"
  }
}
