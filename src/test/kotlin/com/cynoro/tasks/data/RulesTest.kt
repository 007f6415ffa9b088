/*
 * Unit tests for pure rules that the data layer and the UI share: TaskEdit's JSON form, checklists
 * inside task notes, link detection, the page tree, and reading database cell values into lists,
 * boards and agendas. Inputs are built inline, often with malformed pieces mixed in. So each test
 * shows both the normal result and which bad entries are dropped, clamped or defaulted.
 */
package com.cynoro.tasks.data

import com.cynoro.tasks.ui.Links
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: task edits, checklists, links, the page tree and cells. */
class TaskEditTest {
    @Test
    fun toJsonWritesEveryKeyWithExplicitNulls() {
        val json = TaskEdit("Run", "").toJson()
        // Every key is written, unset ones as JsonNull, so the count stays at 17 whatever the edit
        // holds.
        assertEquals(17, json.size)
        assertEquals(JsonNull, json["due_date"])
        assertEquals(JsonNull, json["project_id"])
        assertEquals(JsonArray(emptyList()), json["repeat_weekdays"])
        assertEquals(JsonPrimitive("standard"), json["life_difficulty"])
    }

    @Test
    fun fromKeepsOnlyTheProjectsId() {
        val task = Task(1, "Run", project = ProjectRef(3, "Work"), tags = listOf("a"), lifeDifficulty = "epic")
        // from takes only the id of the task's project, and the project's name is not carried
        // over.
        val edit = TaskEdit.from(task)
        assertEquals(3, edit.projectId)
        assertEquals(listOf("a"), edit.tags)
        assertEquals(JsonPrimitive(3), edit.toJson()["project_id"])
        assertEquals("epic", edit.lifeDifficulty)
    }
}

class ChecklistTest {
    @Test
    fun parseCountsTasksOnlyWithDepthAndMarks() {
        val lines = Checklist.parse("- [ ] Pack\n  * [x] Tickets\nNotes\n[] bare\n\t- [ ]")
        // parse keeps every line, so index 2 is the plain Notes line.
        assertEquals(Checklist.Line.Text("Notes"), lines[2])
        // items numbers only checklist lines, so Notes takes no index. Two spaces give depth 1 and
        // a tab gives 2. A bare "[]" still counts as a box, and an item may have empty text.
        assertEquals(
            listOf(
                Checklist.Item(0, 0, "Pack", false),
                Checklist.Item(1, 1, "Tickets", true),
                Checklist.Item(2, 0, "bare", false),
                Checklist.Item(3, 2, "", false),
            ),
            Checklist.items("- [ ] Pack\n  * [x] Tickets\nNotes\n[] bare\n\t- [ ]"),
        )
    }

    @Test
    fun setCheckedRewritesOnlyThatTaskKeepingLineEndings() {
        val notes = "* [ ] a\r\nb\r\n- [x] c"
        // The rewritten line takes a "-" marker in place of "*". The CRLF endings and the other
        // lines stay byte for byte.
        assertEquals("- [x] a\r\nb\r\n- [x] c", Checklist.setChecked(notes, 0, true))
        assertEquals("* [ ] a\r\nb\r\n- [ ] c", Checklist.setChecked(notes, 1, false))
        // An index with no checklist item returns the notes unchanged.
        assertEquals(notes, Checklist.setChecked(notes, 5, true))
    }
}

class LinksTest {
    @Test
    fun findsMarkdownAndBareLinksWithoutTrailingPunctuation() {
        val text = "See [docs](https://a.io/x) and www.b.com."
        // The end offsets are exclusive: the markdown link is 22 characters long starting at 4, so
        // it ends at 26. The bare link runs from 31 to 40, and its trailing full stop is left out.
        // A bare www form gets an https scheme.
        assertEquals(
            listOf(Links.Link(4, 26, "docs", "https://a.io/x"), Links.Link(31, 40, "www.b.com", "https://www.b.com")),
            Links.find(text),
        )
        // plain keeps a markdown link's label and a bare link's own text.
        assertEquals("See docs and www.b.com.", Links.plain(text))
    }
}

class PageTreeTest {
    private fun page(id: Int, parent: Int?) = PageSummary(id, parent, "P$id")

    @Test
    fun orphansAndSelfParentsAreRootsRepeatsShowOnceCollapsedHideChildren() {
        // Page 4's parent 99 does not exist and page 5 is its own parent, so both become roots.
        // The second page 1 is shown once. With only 1 expanded, 2 shows at depth 1 but its child
        // 3 stays hidden.
        val pages = listOf(page(1, null), page(2, 1), page(3, 2), page(4, 99), page(5, 5), page(1, null))
        val rows = PageTree.rows(pages, expanded = setOf(1))
        assertEquals(listOf(1 to 0, 2 to 1, 4 to 0, 5 to 0), rows.map { it.page.id to it.depth })
        // A collapsed row still reports that it has children, so the UI can offer Expand.
        assertTrue(rows[1].hasChildren)
        assertFalse(rows[1].expanded)
        assertEquals(listOf(1, 2, 3, 4, 5), PageTree.rows(pages, setOf(1, 2)).map { it.page.id })
    }
}

class CellsTest {
    private fun row(id: Int, vararg values: Pair<String, JsonElement>) =
        RecordSummary(id, "R$id", mapOf(*values))

    @Test
    fun itemsIdsCheckedAndText() {
        // The string is split on commas, and the empty piece after the last comma is dropped.
        assertEquals(listOf("a", "b"), Cells.items(JsonPrimitive("a, b,"), "multi_select"))
        val relation = JsonArray(listOf(JsonPrimitive("1"), JsonPrimitive("2.x"), JsonPrimitive("9")))
        // Each relation id is shown as its title. "2.x" still resolves to Two, while 9, which has
        // no title, is dropped.
        assertEquals(listOf("One", "Two"), Cells.items(relation, "relation", mapOf("1" to "One", "2" to "Two")))
        // 3.9 is cut to 3, the string "x" is dropped and the repeated 2 appears once.
        assertEquals(listOf(2, 3), Cells.ids(JsonArray(listOf(JsonPrimitive(2), JsonPrimitive(3.9), JsonPrimitive("x"), JsonPrimitive(2)))))
        // The string "Yes" counts as checked, but an array never does, even one holding true.
        assertTrue(Cells.checked(JsonPrimitive("Yes")))
        assertFalse(Cells.checked(JsonArray(listOf(JsonPrimitive(true)))))
        // Whole numbers print without ".0".
        assertEquals("3", Cells.text(JsonPrimitive(3.0), "number"))
        assertEquals("2.5", Cells.text(JsonPrimitive(2.5), "number"))
        assertEquals("Yes", Cells.text(JsonPrimitive(true), "checkbox"))
        assertEquals("", Cells.text(JsonNull, "text"))
    }

    @Test
    fun boardPutsMultiValuesInEachGroupAndBlanksInUncategorised() {
        val tags = ColumnInfo("Tags", "multi_select")
        val rows = listOf(
            row(1, "Tags" to JsonArray(listOf(JsonPrimitive("b"), JsonPrimitive("a")))),
            row(2),
        )
        // A multi-value row appears in every group it names. Uncategorised comes first, then the
        // names sorted, so a comes before b although the row lists b first.
        assertEquals(
            listOf("Uncategorised" to listOf(2), "a" to listOf(1), "b" to listOf(1)),
            Cells.board(rows, tags).map { (name, group) -> name to group.map { it.id } },
        )
        // With no grouping column, every row falls into Uncategorised.
        assertEquals(listOf(Cells.UNCATEGORISED), Cells.board(rows, null).map { it.first })
    }

    @Test
    fun agendaOrdersByDayWithNoDateLast() {
        val rows = listOf(
            row(1, "Due" to JsonPrimitive("2026-01-02T10:00")),
            row(2),
            row(3, "Due" to JsonPrimitive("2026-01-01")),
        )
        // A date-time is grouped by its day. Days run in ascending order, and rows with no date
        // come last under "No date".
        assertEquals(
            listOf("2026-01-01" to listOf(3), "2026-01-02" to listOf(1), "No date" to listOf(2)),
            Cells.agenda(rows, "Due").map { (day, group) -> day to group.map { it.id } },
        )
    }
}
