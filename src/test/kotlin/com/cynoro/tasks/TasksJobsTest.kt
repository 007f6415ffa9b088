/*
 * Exercises quick add and the quest editor in MainActivity, signed in as demo against a freshly
 * reset stub, on a fixed tall screen size. Each test taps through the UI by visible text or
 * content description, then reads the stub's stored task JSON by id or by title to confirm what
 * reached the server. Helpers handle nodes that are hard to reach: sheets composed after the list
 * behind them, chip rows inside scrolling sheets, and list rows that must be scrolled to before
 * they exist. The waits poll for up to ten seconds and let the main thread run in between.
 */
package com.cynoro.tasks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.LinkAnnotation
import com.cynoro.tasks.stub.arr
import com.cynoro.tasks.stub.bool
import com.cynoro.tasks.stub.int
import com.cynoro.tasks.stub.objs
import com.cynoro.tasks.stub.str
import com.cynoro.tasks.stub.strings
import com.cynoro.tasks.ui.dueLabel
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Matches horizontally scrollable nodes, such as chip rows.
 */
private val horizontalRow = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
/**
 * Matches vertically scrollable nodes, such as a sheet's content.
 */
private val verticalScroll = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** Quick add and the task editor, driven through MainActivity against the stub. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TasksJobsTest {
    @get:Rule(order = 0) val stub = StubRule("demo")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Read when the test instance is made; JUnit makes a new instance for every test, so this is
    // the day the test runs.
    private val today = LocalDate.now()

    private fun stored(id: Int): JsonObject? = stubServer.task(id)

    // Scans ids 1 to 1200 for the first stored task with exactly this title, and returns null when
    // there is none.
    private fun storedTitled(title: String) = (1..1200).firstNotNullOfOrNull { id -> stored(id)?.takeIf { it.str("title") == title } }

    /** The last node with [text]: sheets and dialogs are composed after the list behind them. */
    private fun node(text: String) = rule.onAllNodesWithText(text).onLast()

    /** performScrollTo moves only the nearest scrollable that can move, so a chip row comes into the sheet first. */
    private fun click(text: String) {
        // Only a chip row inside a vertical scroller that holds the text is scrolled into the
        // sheet.
        rule.onAllNodes(horizontalRow and hasAnyAncestor(verticalScroll) and hasAnyDescendant(hasText(text))).apply {
            // The emptiness check avoids an onFirst failure when nothing matches, as for a plain
            // button.
            if (fetchSemanticsNodes().isNotEmpty()) onFirst().performScrollTo()
        }
        // Then the node itself is scrolled into view within its row or sheet and clicked.
        node(text).performScrollTo().performClick()
    }

    // Clicks without scrolling, for buttons that are already in view, such as dialog actions.
    private fun tap(text: String) = node(text).performClick()

    private fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performScrollTo().performClick()

    private fun waitGone(text: String) = rule.waitUntilDoesNotExist(hasText(text), 10_000)

    /** Waits for the stub's data; idling lets the app's main-thread work go on meanwhile. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    private fun waitTicked(text: String, on: Boolean) = rule.waitUntil(10_000) {
        // The assertion throws while the node is missing or its toggle state differs; runCatching
        // turns that into false, so waitUntil polls again.
        runCatching { node(text).assert(if (on) isOn() else isOff()) }.isSuccess
    }

    /** Waits until the quest list holds [title], scrolled into view. */
    private fun showInList(title: String) = rule.waitUntil(10_000) {
        // Scrolling fails until the list has loaded a row with the title, so it is retried.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title)) }.isSuccess
    }

    /** Opens the editor on a quest listed in [view]. */
    private fun open(title: String, view: String? = null) {
        rule.waitForText("Quests")
        // A view chip is matched by substring because its label carries a count, as in "All · 6".
        view?.let { rule.onNodeWithText(it, substring = true).performClick() }
        showInList(title)
        rule.onNodeWithText(title).performClick()
        rule.waitForText("Edit quest")
    }

    private fun quickAdd(text: String) {
        rule.waitForText("Quests")
        rule.onNodeWithContentDescription("Add quest").performClick()
        rule.waitForText("New quest")
        // Several nodes read New quest; the last, composed last, is the one typed into.
        node("New quest").performTextInput(text)
    }

    @Test
    fun quickAddShowsTheQuestAndItsMessage() {
        quickAdd("Read a book")
        // The chips set the stat and the difficulty, which the stub stores as lowercase keys.
        click("Knowledge")
        click("Hard · 20 XP")
        tap("Add")
        rule.waitForText("Quest added: Read a book")
        // The new quest is listed under the Inbox view.
        rule.onNodeWithText("Inbox", substring = true).performClick()
        showInList("Read a book")
        val task = storedTitled("Read a book")!!
        assertEquals("knowledge", task.str("life_stat"))
        assertEquals("hard", task.str("life_difficulty"))
    }

    @Test
    fun moreOpensThePrefilledEditorWhichCreatesTheQuest() {
        quickAdd("Call mom")
        click("Social")
        tap("More")
        rule.waitForText("New quest")
        // The editor opens with the quick-add text already in the title.
        node("Title").assert(hasText("Call mom"))
        click("Save")
        waitFor { storedTitled("Call mom") != null }
        assertEquals("social", storedTitled("Call mom")!!.str("life_stat"))
        waitGone("Save")
    }

    @Test
    fun editorSavesEveryEditedField() {
        open("Review pull requests")
        rule.onNodeWithText("Title").performTextReplacement("Review PRs")
        rule.onNodeWithText("Description").performTextReplacement("API first")
        // The blank entry is dropped and the padded one trimmed, which leaves code and urgent.
        rule.onNodeWithText("Tags").performTextReplacement("code, , urgent ")
        node("Start").performTextReplacement("2030-01-07T09:00")
        node("End").performTextReplacement("2030-01-07T10:00")
        node("Reminder at").performTextReplacement("2030-01-07T08:30")
        // A day of this month other than today, picked in the date picker.
        val day = if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)
        // Tapping Today opens the date picker, where the day is chosen by a label in the US "MMMM
        // d, yyyy" pattern.
        click("Today")
        rule.onNode(hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)).performClick()
        tap("Done")
        // The label built by the app's own dueLabel confirms the pick.
        rule.waitForText(dueLabel(day.toString()))
        // Each chip is clicked once: all day, weekly on Wed and Fri, priority Low, project Home,
        // parent Plan team offsite, the long-term flag, then stat and difficulty.
        listOf("All day", "Weekly", "Wed", "Fri", "Low", "Home", "Plan team offsite", "Long-term goal", "Social", "Epic").forEach(::click)
        // The Every field holds the repeat interval, stored as 2.
        rule.onNodeWithText("Every").performScrollTo().performTextReplacement("2")
        click("Save")
        waitGone("Edit quest")
        val task = stored(2)!!
        assertEquals("Review PRs", task.str("title"))
        assertEquals("API first", task.str("description"))
        assertEquals(listOf("code", "urgent"), task.strings("tags"))
        assertEquals(day.toString(), task.str("due_date"))
        assertEquals(listOf("2030-01-07T09:00", "2030-01-07T10:00", "2030-01-07T08:30"), listOf("duration_start", "duration_end", "reminder_at").map(task::str))
        assertEquals(true, task.bool("duration_all_day"))
        // Plan team offsite is stored as parent 4.
        assertEquals(4, task.int("parent_id"))
        assertEquals("weekly", task.str("recurrence"))
        assertEquals(2, task.int("recurrence_interval"))
        // Wed and Fri are stored as 2 and 4, so weekdays count from Monday as 0.
        assertEquals(listOf(2, 4), task.arr("repeat_weekdays")!!.map { it.jsonPrimitive.int })
        // Low is stored as priority 4 and Home as project 2.
        assertEquals(4, task.int("priority"))
        assertEquals(2, task.int("project_id"))
        assertEquals("social", task.str("life_stat"))
        assertEquals("epic", task.str("life_difficulty"))
        assertEquals(true, task.bool("is_long_term_goal"))
    }

    @Test
    fun deleteFromTheEditor() {
        open("Pay electricity bill")
        click("Delete")
        rule.waitForText("Deleted: Pay electricity bill")
        // Task 3 is the deleted quest and is gone from the stub.
        assertNull(stored(3))
    }

    @Test
    fun subtasksAddCompleteReopenDelete() {
        // Clean the garage is opened from the All view.
        open("Clean the garage", view = "All")
        rule.onNodeWithText("New subtask").performScrollTo().performTextInput("Buy bags")
        click("Add")
        rule.waitForText("Buy bags")
        // The new subtask's parent is task 6, the quest that was opened.
        assertEquals(6, storedTitled("Buy bags")!!.int("parent_id"))
        // Tapping a subtask flips its completion: task 7 starts open and is ticked, and task 8
        // starts done and is reopened.
        click("Sort the tools")
        waitFor { stored(7)!!.bool("completed") == true }
        waitTicked("Sort the tools", true)
        click("Sweep the floor")
        waitFor { stored(8)!!.bool("completed") == false }
        waitTicked("Sweep the floor", false)
        // The first Delete subtask icon belongs to Sort the tools, task 7.
        rule.onAllNodesWithContentDescription("Delete subtask")[0].performScrollTo().performClick()
        waitGone("Sort the tools")
        assertNull(stored(7))
    }

    @Test
    fun remindersAddDelete() {
        open("Review pull requests")
        click("Add reminder")
        // Done accepts the picker's defaults, today at 09:00.
        tap("Done")
        rule.waitForText("Today 09:00")
        // The reminder is stored as a local date-time with seconds.
        assertEquals("${today}T09:00:00", stored(2)!!.objs("reminders").single().str("remind_at"))
        clickIcon("Delete reminder")
        waitGone("Today 09:00")
        assertTrue(stored(2)!!.objs("reminders").isEmpty())
    }

    @Test
    fun commentsAddDeleteWithLinks() {
        open("Review pull requests")
        rule.onNodeWithText("Add a comment").performScrollTo().performTextInput("See https://example.com/pr/1 now")
        click("Post")
        rule.waitForText("See https://example.com/pr/1 now")
        val text = rule.onNodeWithText("See https://example.com/pr/1 now").fetchSemanticsNode()
            .config[SemanticsProperties.Text].first()
        // The comment's text carries exactly one URL link annotation, covering the address; single
        // fails otherwise.
        val link = text.getLinkAnnotations(0, text.length).single().item as LinkAnnotation.Url
        assertEquals("https://example.com/pr/1", link.url)
        // The first delete icon removes the seeded comment, which leaves only the one posted here.
        rule.onAllNodesWithContentDescription("Delete comment")[0].performScrollTo().performClick()
        waitGone("Two are waiting on CI.")
        assertEquals(listOf("See https://example.com/pr/1 now"), stored(2)!!.objs("comments").map { it.str("body") })
    }

    @Test
    fun attachmentsUploadDelete() {
        val uri = Uri.parse("content://com.cynoro.tasks.test/notes.txt")
        // The shadow content resolver serves the bytes of "hello" for the Uri that the picker
        // result returns.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))
        open("Review pull requests")
        click("Attach file")
        val shadow = shadowOf(rule.activity)
        // Answers the file picker that Attach file started with that Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForText("notes.txt")
        assertEquals("notes.txt", stored(2)!!.objs("attachments").single().str("name"))
        clickIcon("Delete attachment")
        waitGone("notes.txt")
        assertTrue(stored(2)!!.objs("attachments").isEmpty())
    }

    @Test
    fun checklistTicksRewriteTheDescription() {
        open("Pack for the trip")
        // Ticking Pack rewrites its line to [x] in the description, and Tickets, which starts
        // ticked, is unticked in the same way.
        click("Pack")
        waitFor { stored(1)!!.str("description") == "- [x] Pack\n- [x] Tickets\n- [ ] Charger" }
        click("Tickets")
        waitFor { stored(1)!!.str("description") == "- [x] Pack\n- [ ] Tickets\n- [ ] Charger" }
        node("Tickets").assertIsOff()
    }
}
