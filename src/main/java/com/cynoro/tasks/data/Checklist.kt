package com.cynoro.tasks.data

/**
 * A parsed view of a record's Notes as a checklist: markdown task lines rendered
 * as tick rows, other text kept in place.
 *
 * The Notes property holds the whole document, not just the checklist, so a
 * check-off rewrites only the one task line and leaves every other line
 * untouched. [setChecked] therefore works line by line rather than
 * round-tripping the text through any model.
 *
 * A task is `- [ ] text`, `* [x] text` or `[ ] text`. Indentation is kept so
 * nested checklists still read as nested.
 */
object Checklist {

    /** One line of notes, as the checklist sees it. */
    sealed interface Line {
        data class Entry(val item: Item) : Line

        /** Any line that is not a task: blank lines, headings, prose, links. */
        data class Text(val text: String) : Line
    }

    /**
     * A task. [index] is its 0-based position among the *tasks* in the notes
     * (not lines), which is the id [setChecked] uses to find it again. [depth]
     * is the nesting level — two spaces count as one level, a tab as two.
     */
    data class Item(val index: Int, val depth: Int, val label: String, val checked: Boolean)

    /** Splits [notes] into lines, turning each task line into an [Line.Entry]. */
    fun parse(notes: String): List<Line> {
        /**
         * This counts tasks only. setChecked counts with the same two regexes in the same order,
         * so an index from here finds the same line there.
         */
        var index = 0
        return notes.split("\n").map { raw ->
            // A trailing \r is left over from CRLF line endings.
            val line = raw.removeSuffix("\r")
            // COMPACT needs a label, and SOLITARY covers a marked task without one. A bare "[ ]"
            // with no marker and no label stays text.
            val match = COMPACT.matchEntire(line) ?: SOLITARY.matchEntire(line)
            if (match == null) {
                Line.Text(line)
            } else {
                // A tab counts as four columns, which is two levels. Three spaces still give depth
                // 1.
                val indent = match.groupValues[1].replace("\t", "    ").length
                // SOLITARY has no label group, hence getOrNull and an empty label. COMPACT's mark
                // group can be empty, as in "[]", which reads as unchecked.
                val item = Item(
                    index = index++,
                    depth = indent / 2,
                    label = match.groupValues.getOrNull(3).orEmpty(),
                    checked = match.groupValues[2].equals("x", ignoreCase = true),
                )
                Line.Entry(item)
            }
        }
    }

    fun items(notes: String): List<Item> =
        parse(notes).filterIsInstance<Line.Entry>().map { it.item }

    /**
     * [notes] with the `index`-th task set to [checked]. Identity when there is
     * no such task. That task's line is rewritten as `- [x] label` (or `- [ ]`),
     * keeping its indentation and line ending; every other line is unchanged.
     */
    fun setChecked(notes: String, index: Int, checked: Boolean): String {
        // This must advance exactly like index in parse, or a tick lands on the wrong line.
        var seen = 0
        return notes.split("\n").joinToString("\n") { raw ->
            // Keep a CRLF line's \r on the rewritten line.
            val suffix = if (raw.endsWith("\r")) "\r" else ""
            val line = raw.removeSuffix("\r")
            val match = COMPACT.matchEntire(line) ?: SOLITARY.matchEntire(line)
            // Non-task lines are returned with their \r intact.
            if (match == null) return@joinToString raw
            val mine = seen++
            if (mine != index) return@joinToString raw

            val indent = match.groupValues[1]
            val label = match.groupValues.getOrNull(3).orEmpty()
            val mark = if (checked) "x" else " "
            // The rewritten line always uses "- " as its marker, so "* [ ] a" comes back as "- [x]
            // a". trimEnd drops trailing spaces after the label.
            val body = if (label.isEmpty()) "- [$mark]" else "- [$mark] $label"
            indent + body.trimEnd() + suffix
        }
    }

    // "- [x] text" and its shorthand "[x] text" (unordered markers only).
    private val COMPACT = Regex("""^([ \t]*)(?:[-*+][ \t]*)?\[[ \t]*([xX]?)[ \t]*][ \t]*(\S.*)$""")

    // "- [ ]" with no text yet: a task without a label.
    private val SOLITARY = Regex("""^([ \t]*)[-*+][ \t]+\[([ xX])][ \t]*$""")
}
