/*
 * Robolectric UI tests launch WorkspaceActivity against the stub server seeded by
 * StubRule("demo"), then drive the Reading list and Authors databases through Compose test
 * finders. DatabaseViewsTest checks saved-view ordering, board counts, the calendar, search, the
 * truncation note with pull-to-refresh, and offline reading. DatabaseRecordsTest edits every
 * property type, follows back links, deletes records and resolves save conflicts. Tests change
 * server state through stubServer fields or a second ApiClient with its own token, then poll the
 * UI with 10 s waits rather than asserting at once.
 */
package com.cynoro.tasks

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.cynoro.tasks.data.ApiClient
import com.cynoro.tasks.data.RecordSave
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The "Reading list" database from the home list: saved views, search, truncation, refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp") // room for every card and all three board columns
class DatabaseViewsTest {
    /**
     * Order 0 makes the stub rule wrap the compose rule, so the server is seeded before the
     * activity launches and sends its first request.
     */
    @get:Rule(order = 0) val stub = StubRule("demo")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<WorkspaceActivity>()

    private fun openReadingList() {
        rule.waitForText("Reading list")
        rule.onNodeWithText("Reading list").performClick()
        // Dune is waited for as a sign that the rows, not just the screen, have loaded.
        rule.waitForText("Dune")
    }

    /** Waits until the texts' top edges run in the order given (a view switch reloads in place). */
    private fun waitForTopToBottom(vararg texts: String) = rule.waitUntil(10_000) {
        // While a view reloads, a text can be missing or shown twice, so onNodeWithText throws;
        // runCatching turns that into null and the wait goes on. zipWithNext then needs every
        // neighbouring pair strictly top-to-bottom, so six texts give five pairs that must all
        // hold.
        runCatching { texts.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top } }
            .getOrNull()?.zipWithNext { a, b -> a < b }?.all { it } == true
    }

    @Test
    fun longestFirstSortsByPagesDescendingAndAllRestores() {
        openReadingList()
        // onNodeWithText matches the whole text by default, so "All" does not also match "All
        // books".
        listOf("All", "All books", "Longest first", "By status", "Calendar").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Longest first").performClick()
        waitForTopToBottom(
            "The Guns of August", "Children of Dune", "Sapiens", "Dune", "The Left Hand of Darkness", "A Brief History of Time",
        )
        rule.onNodeWithText("All").performClick()
        waitForTopToBottom("Dune", "Sapiens", "A Brief History of Time", "The Left Hand of Darkness", "Children of Dune")
    }

    @Test
    fun byStatusShowsABoardWithCounts() {
        openReadingList()
        rule.onNodeWithText("By status").performClick()
        // The board headers carry counts, and 1 + 2 + 3 accounts for all six seeded records.
        rule.waitForText("Finished · 1")
        rule.onNodeWithText("Reading · 2").assertExists()
        rule.onNodeWithText("To read · 3").assertExists()
    }

    @Test
    fun calendarListsDatesInOrderThenNoDate() {
        openReadingList()
        rule.onNodeWithText("Calendar").performClick()
        rule.waitForText("No date")
        // The expected headers are ISO dates relative to today, so the order holds on any run day:
        // past, today, then future groups, with undated records last.
        val today = LocalDate.now()
        waitForTopToBottom(
            today.minusDays(1).toString(), "The Left Hand of Darkness",
            today.toString(), "The Guns of August",
            today.plusDays(5).toString(), "Dune",
            today.plusDays(12).toString(), "Sapiens",
            "No date", "A Brief History of Time",
        )
    }

    @Test
    fun searchFiltersByTitleAndSaysWhenNothingMatches() {
        openReadingList()
        // The padded, upper-case query checks that search trims and ignores case; both Dune titles
        // stay and Sapiens goes.
        rule.onNodeWithText("Search records…").performTextInput(" DUNE ")
        rule.waitForIdle()
        rule.onNodeWithText("Children of Dune").assertExists()
        rule.onNodeWithText("Sapiens").assertDoesNotExist()
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.onNodeWithText("Search records…").performTextInput("zeppelin")
        // The empty-result message quotes the query in curly quotes.
        rule.waitForText("No records match “zeppelin”.")
    }

    @Test
    fun truncatedNoteThenPullToRefreshReloads() {
        // The limit is set before opening, so the first load holds 4 of the 6 records and shows
        // the note.
        stubServer.rowLimit = 4
        openReadingList()
        rule.onNodeWithText("Showing the first 4 of 6 records.", substring = true).assertExists()
        // A separate client with no stored token signs in as device "test" to add a record without
        // going through the UI.
        val token = runBlocking { ApiClient(stubServer.baseUrl) { null }.issueToken("demo", "demo-pass", "test").token }
        runBlocking { ApiClient(stubServer.baseUrl) { token }.createRecord(1, mapOf("Name" to JsonPrimitive("Kindred"))) }
        // The record count is now 7, and raising the limit to 50 lets the refresh return all of
        // them, so the note must vanish.
        stubServer.rowLimit = 50
        // Dragging 600 px down from the top of the Dune row triggers pull-to-refresh.
        rule.onNodeWithText("Dune").performTouchInput { swipeDown(startY = top, endY = top + 600f) }
        rule.waitForText("Kindred")
        rule.onNodeWithText("Showing the first", substring = true).assertDoesNotExist()
    }

    @Test
    fun offlineShowsTheCachedDatabaseReadOnly() {
        openReadingList()
        rule.onNodeWithContentDescription("New record").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // The server goes offline only after a first online load, so reopening the list can fall
        // back to that cached copy.
        stubServer.offline = true
        openReadingList()
        rule.waitForText("Offline · showing your last synced copy")
        // The cached copy is read-only, so the New record button is gone.
        rule.onNodeWithContentDescription("New record").assertDoesNotExist()
    }
}

/** Records: create and edit every property type, back links, deletion and save conflicts. */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: a wider screen makes Android measure a dialog at 320dp and then full width on every
// pass, and a text field in it then never settles under Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h1600dp")
class DatabaseRecordsTest {
    @get:Rule(order = 0) val stub = StubRule("demo")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<WorkspaceActivity>()

    private fun openDatabase(name: String, firstRow: String) {
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
        rule.waitForText(firstRow)
    }

    private fun openRecord(database: String, record: String) {
        openDatabase(database, record)
        rule.onNodeWithText(record).performClick()
        // "Saved" shows the record page has loaded its values.
        rule.waitForText("Saved")
    }

    /** The node matching [matcher] level with the property label [label]. */
    private fun beside(label: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // A node counts as beside the label when its vertical bounds overlap the label's row; a
        // field spanning 96..150 overlaps a label spanning 100..140. The label and its control
        // must both be laid out for a match.
        val row = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val index = rule.onAllNodes(matcher).fetchSemanticsNodes()
            .indexOfFirst { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }
        return rule.onAllNodes(matcher)[index]
    }

    /** Waits until [done] holds, letting the main looper take the replies meanwhile. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(10_000) {
        // Idling inside the poll lets the main looper deliver server replies between checks.
        rule.waitForIdle()
        done()
    }

    /** Lets the 1.2 s autosave debounce pass, then waits until [done] holds. */
    private fun afterAutosave(done: () -> Boolean) {
        rule.waitForIdle()
        // Robolectric's paused main looper only moves its clock when told to, so this jumps 1.5 s,
        // past the 1.2 s debounce, to fire the pending save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        waitFor(done)
    }

    /**
     * The !! calls throw if the record or its values are missing.
     */
    private fun cells(id: Int) = stubServer.record(1, id)!!["values"]!!.jsonObject

    /** Changes record [id] on the server behind the app's back, as another device would. */
    private fun changeOnServer(id: Int, column: String, value: JsonPrimitive) = runBlocking {
        // The "other" device gets its own token, and saving with the current revision succeeds and
        // moves the revision on, so the revision the app holds is now stale.
        val token = ApiClient(stubServer.baseUrl) { null }.issueToken("demo", "demo-pass", "other").token
        val revision = stubServer.record(1, id)!!["revision_token"]!!.jsonPrimitive.content
        ApiClient(stubServer.baseUrl) { token }.saveRecord(1, id, RecordSave(revision, values = mapOf(column to value)))
    }

    @Test
    fun newRecordSavesTitleContentAndEveryPropertyType() {
        openDatabase("Reading list", "Dune")
        rule.onNodeWithContentDescription("New record").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Kindred")
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Owned")
        rule.onNode(hasSetTextAction() and hasText("Kindred")).performTextReplacement("Kindred (1979)")
        // The last editable text field on the page is the content block below the properties.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Dana is pulled back in time.")
        beside("Notes", hasSetTextAction()).performTextInput("A gift from Sam")
        beside("Pages", hasSetTextAction()).performTextInput("264")
        beside("Status", hasClickAction()).performClick()
        rule.onNodeWithText("Reading").performClick()
        // At 320dp wide the button can be off-screen, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("+ Add").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Sci-fi")
        rule.onNodeWithText("Done").performClick()
        beside("Author", hasClickAction()).performClick()
        rule.onNodeWithText("Octavia E. Butler").performClick()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Add a date").performClick()
        // Day 20 of the current month lies in the picker's opening month; the US-formatted date is
        // matched as a substring of the day cell's text.
        val day = LocalDate.now().withDayOfMonth(20)
        rule.onNode(hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)).performClick()
        rule.onNodeWithText("Done").performClick()
        beside("Owned", isToggleable()).performClick()

        // JsonObject equality compares every key, so a missing, extra or differently typed cell
        // (Pages as a number, Owned as a boolean) keeps the wait going.
        val expected = buildJsonObject {
            put("Name", "Kindred (1979)")
            put("Author", JsonArray(listOf(JsonPrimitive(105))))
            put("Status", "Reading")
            put("Tags", JsonArray(listOf(JsonPrimitive("Sci-fi"))))
            put("Pages", 264)
            put("Finish by", day.toString())
            put("Owned", true)
            put("Notes", "A gift from Sam")
        }
        // The new record is looked up as id 1000 in database 1.
        afterAutosave { cells(1000) == expected }
        val blocks = stubServer.record(1, 1000)!!["blocks"]!!.jsonArray
        // single() fails unless exactly one content block was saved.
        assertEquals("Dana is pulled back in time.", blocks.single().jsonObject["content"]!!.jsonPrimitive.content)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Kindred (1979)")
    }

    @Test
    fun linkedFromOpensTheLinkingRecord() {
        openRecord("Authors", "Frank Herbert")
        rule.onNodeWithText("Linked from").assertExists()
        // Back links read "record  ·  database", with two spaces around the dot.
        rule.onNodeWithText("Children of Dune  ·  Reading list").assertExists()
        rule.onNodeWithText("Dune  ·  Reading list").performClick()
        rule.waitForText("Spice, sand and politics.")
        rule.onNode(hasSetTextAction() and hasText("Dune")).assertExists()
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    fun deleteRecordRemovesItFromTheServerAndTheList() {
        openRecord("Reading list", "Sapiens")
        rule.onNodeWithContentDescription("Page menu").performClick()
        rule.onNodeWithText("Delete record").performClick()
        rule.waitForText("Deleted: Sapiens")
        rule.waitForText("Search records…")
        rule.waitUntilDoesNotExist(hasText("Sapiens"), 10_000)
        // The server must no longer hold Sapiens, id 2.
        assertNull(stubServer.record(1, 2))
    }

    @Test
    fun conflictingSaveOffersKeepMineThenUseLatest() {
        openRecord("Reading list", "Dune")
        // The server changes before the local edit, so the app's next save carries a stale
        // revision and hits a conflict.
        changeOnServer(1, "Pages", JsonPrimitive(999))
        beside("Notes", hasSetTextAction()).performTextReplacement("Mine")
        afterAutosave { rule.onAllNodesWithText("Keep mine").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Keep mine").performClick()
        // Keep mine saves again, this time against the new revision.
        waitFor { cells(1)["Notes"] == JsonPrimitive("Mine") }
        // The save carried only the edited column, so the other device's Pages stands.
        assertEquals(JsonPrimitive(999), cells(1)["Pages"])
        rule.waitForText("Saved")

        // This round changes the same column on both sides, so only one value can stand.
        changeOnServer(1, "Notes", JsonPrimitive("Theirs"))
        beside("Notes", hasSetTextAction()).performTextReplacement("Mine again")
        afterAutosave { rule.onAllNodesWithText("Use latest").fetchSemanticsNodes().isNotEmpty() }
        // Use latest drops the local edit and reloads, so the page shows the server's Notes and
        // Pages.
        rule.onNodeWithText("Use latest").performClick()
        rule.waitForText("Saved")
        beside("Notes", hasSetTextAction()).assert(hasText("Theirs"))
        beside("Pages", hasSetTextAction()).assert(hasText("999"))
        assertEquals(JsonPrimitive("Theirs"), cells(1)["Notes"])
    }
}
