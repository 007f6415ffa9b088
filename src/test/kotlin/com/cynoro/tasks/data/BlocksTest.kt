/*
 * Unit tests for the editor's pure block rules in Blocks and for EditorBlock's reading of its
 * data, with no Android runtime involved. Blocks are built with the block helper from a key, a
 * type, an indent and text. Most checks compare either type and content, or the key-and-indent
 * shape of a list after an operation. Operations that cannot apply must return the input list
 * unchanged, which the tests check by comparing whole lists.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The indent is set through withIndent after construction because EditorBlock keeps it in its data
 * map, as EditorBlockTest shows.
 */
private fun block(key: Long, type: String = "paragraph", indent: Int = 0, content: String = "") =
    EditorBlock(key, type, content).withIndent(indent)

/**
 * Keeping both key and indent lets a test catch a block that moved as well as one that was
 * re-indented.
 */
private fun List<EditorBlock>.shape() = map { it.key to it.indent }

/** The editor's pure block rules: shortcuts, Enter, indents, numbering, collapsing and moves. */
class BlocksTest {
    private val paragraph = block(1)

    @Test
    fun shortcutsConvertOnlyProseAndKeepTheRest() {
        // Three hashes give a level 3 heading. Four hashes are rejected further down, so heading
        // shortcuts stop at level three.
        val h3 = Blocks.applyShortcut(paragraph, "### Plan")!!
        assertEquals("heading" to "Plan", h3.type to h3.content)
        assertEquals(3, h3.level)
        assertEquals("bulleted_list", Blocks.applyShortcut(paragraph, "* x")!!.type)
        assertEquals("numbered_list", Blocks.applyShortcut(paragraph, "1) x")!!.type)
        assertEquals("quote", Blocks.applyShortcut(paragraph, "> x")!!.type)
        val todo = Blocks.applyShortcut(paragraph, "- [x] Done")!!
        assertEquals(Triple("todo", "Done", true), Triple(todo.type, todo.content, todo.checked))
        assertEquals("code", Blocks.applyShortcut(paragraph, "```")!!.type)
        assertEquals("divider", Blocks.applyShortcut(paragraph, "---")!!.type)
        // Prose, partial fences and a second number stay as typed.
        listOf("#NoSpace", "```js", "2. x", "#### x").forEach { assertNull(it, Blocks.applyShortcut(paragraph, it)) }
        // A list item only graduates to a to-do; other blocks take no shortcut at all.
        val bullet = block(2, "bulleted_list")
        assertEquals("todo", Blocks.applyShortcut(bullet, "[ ] a")!!.type)
        assertNull(Blocks.applyShortcut(bullet, "# a"))
        assertNull(Blocks.applyShortcut(block(3, "quote"), "# a"))
    }

    @Test
    fun enterContinuesListsNestsUnderTogglesAndEndsHeadings() {
        // The new block keeps the to-do type and the indent of 2 but starts unchecked. The 9 is
        // the key given to the new block.
        val todo = Blocks.continuation(block(1, "todo", indent = 2), 9, "next")
        assertEquals(Triple("todo", 2, "next"), Triple(todo.type, todo.indent, todo.content))
        assertFalse(todo.checked)
        val underToggle = Blocks.continuation(block(1, "toggle", indent = 1), 9, "")
        // After a toggle, the new paragraph goes one level deeper, becoming the toggle's first
        // child. After a heading, it is a plain paragraph at the heading's own indent.
        assertEquals("paragraph" to 2, underToggle.type to underToggle.indent)
        val afterHeading = Blocks.continuation(block(1, "heading", indent = 1), 9, "")
        assertEquals("paragraph" to 1, afterHeading.type to afterHeading.indent)
    }

    @Test
    fun normalizeIndentsStartsAtZeroAndStepsAtMostOne() {
        val blocks = listOf(block(1, indent = 2), block(2, indent = 5), block(3, indent = 1), block(4, indent = 3))
        // Indent 2 becomes 0 because the first block must be at zero. 5 becomes 1, at most one
        // above the 0 before it. 1 stays 1, and 3 becomes 2, one above that.
        assertEquals(listOf(0, 1, 1, 2), Blocks.normalizeIndents(blocks).map { it.indent })
    }

    @Test
    fun listNumbersRestartWhenARunIsBrokenOrNested() {
        val blocks = listOf(
            block(1, "numbered_list"), block(2, "numbered_list"),
            block(3, "bulleted_list", indent = 1), block(4, "numbered_list"),
            block(5, "numbered_list", indent = 1), block(6, "numbered_list", indent = 1),
            block(7, "numbered_list"), block(8), block(9, "numbered_list"),
        )
        // Keys 1 and 2 count 1 and 2. The nested bullet (key 3) gets null and does not break the
        // top-level run, so key 4 gets 3. The nested keys 5 and 6 start their own run at 1 and 2.
        // Key 7 continues the top run with 4. The paragraph at key 8 breaks that run, so key 9
        // starts again at 1.
        assertEquals(listOf(1, 2, null, 3, 1, 2, 4, null, 1), Blocks.listNumbers(blocks))
    }

    @Test
    fun collapsedTogglesHideTheirWholeSubtreeOnly() {
        val blocks = listOf(
            block(1, "toggle"), block(2, "toggle", indent = 1), block(3, indent = 2),
            block(4), block(5, "toggle"), block(6, indent = 1),
        )
        // The result holds only hidden descendants, never the collapsed toggles themselves.
        // Collapsing 1 hides 2 and 3, but not 4, which is back at indent 0. Collapsing 2 and 5
        // hides just 3 and 6.
        assertEquals(setOf(2L, 3L), Blocks.hiddenKeys(blocks, setOf(1L, 2L)))
        assertEquals(setOf(3L, 6L), Blocks.hiddenKeys(blocks, setOf(2L, 5L)))
        // A collapsed paragraph is not a toggle and hides nothing.
        assertEquals(emptySet<Long>(), Blocks.hiddenKeys(listOf(block(1), block(2, indent = 1)), setOf(1L)))
    }

    @Test
    fun movesSwapWholeSubtreesWithSiblingsOnly() {
        val blocks = listOf(block(1), block(2, indent = 1), block(3), block(4, indent = 1), block(5))
        // Index 2 is block 3 together with its child 4. Moving up swaps that pair with the sibling
        // subtree 1 and 2. Moving down swaps it with 5.
        assertEquals(listOf(3L, 4L, 1L, 2L, 5L), Blocks.moveUp(blocks, 2).map { it.key })
        assertEquals(listOf(1L, 2L, 5L, 3L, 4L), Blocks.moveDown(blocks, 2).map { it.key })
        // A first or last child has no sibling on that side and stays put.
        assertEquals(blocks, Blocks.moveUp(blocks, 1))
        assertEquals(blocks, Blocks.moveDown(blocks, 3))
        assertEquals(blocks, Blocks.moveUp(blocks, 0))
    }

    @Test
    fun indentCarriesChildrenAndStaysWithinOneLevelOfTheBlockAbove() {
        val blocks = listOf(block(1), block(2), block(3, indent = 1))
        // Indenting block 2 carries its child along, so block 3 goes from 1 to 2.
        assertEquals(listOf(1L to 0, 2L to 1, 3L to 2), Blocks.indent(blocks, 1).shape())
        // The first block cannot indent, and block 3 is already one level deeper than the block
        // above it.
        assertEquals(blocks, Blocks.indent(blocks, 0))
        assertEquals(blocks, Blocks.indent(blocks, 2))
        assertEquals(listOf(1L to 0, 2L to 0, 3L to 0), Blocks.outdent(blocks, 2).shape())
        // Block 2 is already at zero, so outdenting it changes nothing.
        assertEquals(blocks, Blocks.outdent(blocks, 1))
        // Indents climb from 0 to 8, and key 9 sits at 8 beside key 8. Indenting it would give 9,
        // above the clamp of 8 that EditorBlockTest checks, so the list stays as it is.
        val deep = (0..8).map { block(it.toLong(), indent = it) } + block(9, indent = 8)
        assertEquals(deep, Blocks.indent(deep, 9))
    }
}

/** The block's own reading of its `data`, and type changes. */
class EditorBlockTest {
    /**
     * Builds a heading straight from raw data, so the getters' parsing and clamping are tested
     * without going through withIndent.
     */
    private fun withData(vararg pairs: Pair<String, JsonPrimitive>) = EditorBlock(1, "heading", data = JsonObject(mapOf(*pairs)))

    @Test
    fun indentAndLevelAreClampedWithDefaults() {
        // 12 clamps to 8, and a string gives the default of 0. A missing level gives 2, 7 clamps
        // to 3, and 0 is raised to 1.
        assertEquals(8, withData("indent" to JsonPrimitive(12)).indent)
        assertEquals(0, withData("indent" to JsonPrimitive("deep")).indent)
        assertEquals(2, withData().level)
        assertEquals(3, withData("level" to JsonPrimitive(7)).level)
        assertEquals(1, withData("level" to JsonPrimitive(0)).level)
        // Setting indent 0 removes the key instead of storing a zero.
        assertFalse("indent" in withData("indent" to JsonPrimitive(3)).withIndent(0).data)
    }

    @Test
    fun withTypeKeepsTickOnlyForTodosAndSetsOrDropsTheLevel() {
        val ticked = EditorBlock(1, "todo", "a", checked = true, data = JsonObject(mapOf("indent" to JsonPrimitive(1))))
        assertTrue(ticked.withType(BlockChoice("To-do", "todo")).checked)
        // Changing a to-do to a heading clears the tick, sets level 3 and keeps the indent and the
        // content.
        val heading = ticked.withType(BlockChoice("Heading 3", "heading", 3))
        assertFalse(heading.checked)
        assertEquals(Triple(3, 1, "a"), Triple(heading.level, heading.indent, heading.content))
        // Changing to the first entry of Blocks.CHOICES is expected to remove the level key.
        assertFalse("level" in heading.withType(Blocks.CHOICES[0]).data)
        assertFalse(EditorBlock(2, "divider").hasText)
    }
}
