package com.cynoro.tasks.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Block logic for the editor: every split, shortcut, indent and move goes
 * through here. Everything in this file is a pure function over the tree.
 */
object Blocks {

  const val MAX_INDENT = 8

  /** Types that carry no editable text. */
  val NO_TEXT = setOf("divider", "embed", "page_link")

  /** Block types that continue as the same type when you press Enter. */
  private val CONTINUING = setOf("bulleted_list", "numbered_list", "todo")

  val CHOICES = listOf(
    BlockChoice("Text", "paragraph"),
    BlockChoice("Heading 1", "heading", 1),
    BlockChoice("Heading 2", "heading", 2),
    BlockChoice("Heading 3", "heading", 3),
    BlockChoice("To-do", "todo"),
    BlockChoice("Bulleted list", "bulleted_list"),
    BlockChoice("Numbered list", "numbered_list"),
    BlockChoice("Toggle", "toggle"),
    BlockChoice("Quote", "quote"),
    BlockChoice("Callout", "callout"),
    BlockChoice("Code", "code"),
    BlockChoice("Divider", "divider"),
  )

  fun fromApi(blocks: List<ApiBlock>, nextKey: () -> Long): List<EditorBlock> {
    val editor = blocks.map {
      EditorBlock(
        key = nextKey(),
        type = it.type,
        content = it.content,
        checked = it.checked,
        data = it.data,
      )
    }
    // The editor always holds at least one block, even when the API returns none.
    return editor.ifEmpty {
      listOf(EditorBlock(key = nextKey(), type = "paragraph"))
    }
  }

  // Shortcuts ---------------------------------------------------------------

  private val HEADING = Regex("^(#{1,3}) ([\\s\\S]*)$")
  private val BULLET = Regex("^[-*] ([\\s\\S]*)$")
  private val NUMBERED = Regex("^1[.)] ([\\s\\S]*)$")
  private val TODO = Regex("^(?:[-*] )?\\[([ xX]?)\\] ([\\s\\S]*)$")
  private val QUOTE = Regex("^> ([\\s\\S]*)$")

  /**
   * Markdown shortcut typed into a block. Returns the converted block, or
   * null when the text is ordinary prose.
   */
  fun applyShortcut(block: EditorBlock, text: String): EditorBlock? {
    // A bulleted item followed by "[ ]" graduates into a to-do; any other
    // prefix on a list item is deliberately not a shortcut.
    if (block.type == "bulleted_list") {
      val todo = Regex("^\\[([ xX]?)\\] ([\\s\\S]*)$").find(text) ?: return null
      val checked = todo.groupValues[1].equals("x", ignoreCase = true)
      return block.copy(type = "todo", content = todo.groupValues[2], checked = checked)
    }
    if (block.type != "paragraph") return null

    HEADING.find(text)?.let {
      val level = it.groupValues[1].length
      return block.withType(BlockChoice("", "heading", level))
        .copy(content = it.groupValues[2])
    }
    BULLET.find(text)?.takeIf { !it.groupValues[1].startsWith("[") }?.let {
      return block.copy(type = "bulleted_list", content = it.groupValues[1])
    }
    NUMBERED.find(text)?.let {
      return block.copy(type = "numbered_list", content = it.groupValues[1])
    }
    TODO.find(text)?.let {
      val checked = it.groupValues[1].equals("x", ignoreCase = true)
      return block.copy(type = "todo", content = it.groupValues[2], checked = checked)
    }
    QUOTE.find(text)?.let {
      return block.copy(type = "quote", content = it.groupValues[1])
    }
    // Only an exact match converts. "```js" stays prose.
    if (text == "```") {
      return block.copy(type = "code", content = "")
    }
    if (text == "---") {
      return block.copy(type = "divider", content = "")
    }
    return null
  }

  /** What pressing Enter at the end of `block` creates next. */
  fun continuation(block: EditorBlock, key: Long, content: String): EditorBlock = when (block.type) {
    in CONTINUING -> EditorBlock(key, block.type, content)
      .withIndent(block.indent)
    "toggle" -> EditorBlock(key, "paragraph", content)
      .withIndent(block.indent + 1)
    else -> EditorBlock(key, "paragraph", content)
      .withIndent(block.indent)
  }

  /**
   * Indent invariants: the first block is at depth 0, and a block can be at
   * most one level deeper than the block directly above it.
   */
  fun normalizeIndents(blocks: List<EditorBlock>): List<EditorBlock> {
    // Starting at -1 forces the first block to depth 0. Indents 2, 5, 1 become 0, 1, 1.
    var above = -1
    return blocks.map { block ->
      val indent = minOf(block.indent, above + 1)
      above = indent
      if (indent == block.indent) block else block.withIndent(indent)
    }
  }

  /** The display number of each numbered item, null for other blocks. */
  fun listNumbers(blocks: List<EditorBlock>): List<Int?> {
    // Counters per indent depth. Deeper levels are dropped whenever the walk returns to a
    // shallower block, so a nested list restarts at 1. A non-numbered block at the same depth also
    // ends the run: numbered, numbered, paragraph, numbered gives 1, 2, null, 1. Numbered(0),
    // bullet(1), numbered(0) gives 1, null, 2.
    val stack = mutableMapOf<Int, Int>()
    return blocks.map { block ->
      stack.keys.filter { it > block.indent }.forEach { stack.remove(it) }
      if (block.type != "numbered_list") {
        stack.remove(block.indent)
        null
      } else {
        val n = (stack[block.indent] ?: 0) + 1
        stack[block.indent] = n
        n
      }
    }
  }

  // Tree slices: a node and everything nested under it, contiguous in the
  // document because the tree is written as a pre-order traversal.

  fun subtreeEnd(blocks: List<EditorBlock>, index: Int): Int {
    var end = index + 1
    while (end < blocks.size && blocks[end].indent > blocks[index].indent) end++
    return end
  }

  fun hiddenKeys(blocks: List<EditorBlock>, collapsed: Set<Long>): Set<Long> {
    val hidden = mutableSetOf<Long>()
    var i = 0
    while (i < blocks.size) {
      // The returned end is exclusive, so a block without children gives i + 1.
      val end = subtreeEnd(blocks, i)
      if (blocks[i].type == "toggle" && blocks[i].key in collapsed) {
        for (child in i + 1 until end) hidden.add(blocks[child].key)
        // Jumping past the subtree means toggles nested in a collapsed toggle are never revisited.
        // An expanded toggle only advances by one, so its children are still checked.
        i = end
        continue
      }
      i++
    }
    return hidden
  }

  fun moveUp(blocks: List<EditorBlock>, index: Int): List<EditorBlock> {
    val indent = blocks[index].indent
    var sibling = index - 1
    // Skip the previous sibling's children. If the first shallower-or-equal block is shallower,
    // this block is the first child and stays put.
    while (sibling >= 0 && blocks[sibling].indent > indent) sibling--
    if (sibling < 0 || blocks[sibling].indent != indent) return blocks
    val end = subtreeEnd(blocks, index)
    return blocks.subList(0, sibling) + blocks.subList(index, end) +
      blocks.subList(sibling, index) + blocks.subList(end, blocks.size)
  }

  fun moveDown(blocks: List<EditorBlock>, index: Int): List<EditorBlock> {
    val end = subtreeEnd(blocks, index)
    // A shallower block at `end` means this block is the last child, so there is no sibling to
    // swap with.
    if (end >= blocks.size || blocks[end].indent != blocks[index].indent) return blocks
    val siblingEnd = subtreeEnd(blocks, end)
    return blocks.subList(0, index) + blocks.subList(end, siblingEnd) +
      blocks.subList(index, end) + blocks.subList(siblingEnd, blocks.size)
  }

  fun indent(blocks: List<EditorBlock>, index: Int): List<EditorBlock> {
    if (index == 0) return blocks
    // A block can go at most one level deeper than the block above, and never past MAX_INDENT.
    if (blocks[index].indent >= minOf(blocks[index - 1].indent + 1, MAX_INDENT)) return blocks
    return shift(blocks, index, 1)
  }

  fun outdent(blocks: List<EditorBlock>, index: Int): List<EditorBlock> {
    if (blocks[index].indent == 0) return blocks
    return shift(blocks, index, -1)
  }

  private fun shift(blocks: List<EditorBlock>, index: Int, by: Int): List<EditorBlock> {
    val end = subtreeEnd(blocks, index)
    return blocks.mapIndexed { i, b ->
      if (i !in index until end) b
      else b.withIndent((b.indent + by).coerceIn(0, MAX_INDENT))
    }
  }
}

/** Returns a copy with `key` set to `value`, or without `key` when `value` is null. */
internal fun JsonObject.withInt(key: String, value: Int?): JsonObject = JsonObject(
  if (value == null) this - key else this + (key to JsonPrimitive(value))
)
