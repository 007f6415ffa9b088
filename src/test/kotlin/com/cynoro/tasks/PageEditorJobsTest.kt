/*
 * Drives the workspace page editor end to end under Robolectric. Each test opens a page from the
 * workspace list, acts on Compose semantics nodes, and then reads the stub server's stored page
 * JSON to confirm what was saved. StubRule resets the stub and signs in as demo before
 * createAndroidComposeRule launches WorkspaceActivity, so every test starts from the same seed
 * pages. Private helpers find fields by their text, focus or content description, open the page
 * and block menus, and pull block types, contents and indent levels out of a stored page. Edits
 * that go through autosave are checked with onServer, which moves the main looper past the
 * debounce and then polls the stub.
 */
package com.cynoro.tasks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextRange
import com.cynoro.tasks.data.ApiBlock
import com.cynoro.tasks.data.ApiClient
import com.cynoro.tasks.data.PageSave
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The page editor through WorkspaceActivity against the stub server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PageEditorJobsTest {
    /**
     * Order 0 makes StubRule's reset and sign-in run before the order 1 rule launches the
     * activity, so the app starts on the seeded, signed-in state.
     */
    @get:Rule(order = 0) val stub = StubRule("demo")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<WorkspaceActivity>()

    /**
     * Substring matching lets a label such as "📁 Projects" match "Projects", and onFirst picks one
     * node when several match. Waiting for the Saved status lets the editor finish loading the
     * page before a test acts on it.
     */
    private fun open(title: String) {
        rule.waitForText(title, substring = true)
        rule.onAllNodes(hasText(title, substring = true)).onFirst().performClick()
        rule.waitForText("Saved")
    }

    /**
     * hasText without substring matches the whole editable text, so this finds title and block
     * fields by their exact content.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    /**
     * The node that holds focus, used after actions that move focus to a new block.
     */
    private fun focused() = rule.onNode(isFocused())

    /**
     * Moves the cursor to the end so the typed text is appended instead of landing wherever the
     * click left it.
     */
    private fun SemanticsNodeInteraction.typeAtEnd(text: String) {
        performClick()
        // The selection is collapsed at the text's length: for "Everything we are building." that
        // is 27, just after the full stop.
        performTextInputSelection(TextRange(fetchSemanticsNode().config[SemanticsProperties.EditableText].length))
        performTextInput(text)
    }

    /**
     * Page actions are reached through the Page menu icon, then the entry by its text.
     */
    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("Page menu").performClick()
        rule.onNodeWithText(entry).performClick()
    }

    private fun blockMenu(entry: String) {
        // The entry is scrolled into view before the click, since the block menu need not show
        // every entry at once.
        rule.onNodeWithContentDescription("Block menu").performClick()
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }

    /** Lets the 1.2 s autosave debounce pass, then waits until [done] holds on the server. */
    private fun onServer(done: () -> Boolean) {
        // Settles pending composition and input first, so the edit has reached the editor before
        // the clock moves.
        rule.waitForIdle()
        // Advances Robolectric's main looper clock by 1.5 s, past the 1.2 s debounce, which
        // waitForIdle alone does not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        // Polls for up to 10 s, idling each time so the save's response can be handled on the main
        // thread.
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            done()
        }
    }

    /**
     * The !! make a missing page or blocks field fail the test at once.
     */
    private fun blocks(id: Int) = stubServer.page(id)!!["blocks"]!!.jsonArray.map { it.jsonObject }

    /**
     * A field's primitive content as text, or null when the key is absent; a boolean comes back as
     * "true" or "false", so flags are compared as strings below.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * A block with no data object, no indent key or a non-integer indent counts as indent 0.
     */
    private fun JsonObject.indent() = (this["data"] as? JsonObject)?.get("indent")?.jsonPrimitive?.intOrNull ?: 0

    // On taller screens the New page dialog's text field never lets Robolectric go idle.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun newSubPageOpensAndIsListedUnderItsParent() {
        open("Projects")
        menu("New sub-page")
        // Only the text field inside the dialog is typed into, since the editor behind it also has
        // editable fields.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Roadmap")
        rule.onNodeWithText("Create").performClick()
        // The wait ends once the parent's label "📁 Projects" is shown, and the Roadmap title field
        // confirms the new page is open.
        rule.waitForText("📁 Projects")
        field("Roadmap").assertExists()
        // The new page is looked up among ids 1000 to 1100; single fails if no page or more than
        // one page there is titled Roadmap.
        val created = (1000..1100).mapNotNull(stubServer::page).single { it.text("title") == "Roadmap" }
        // Page 2 is Projects, the same page whose blocks are read as blocks(2) in the other tests.
        assertEquals(2, created["parent_id"]!!.jsonPrimitive.int)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Sub-pages")
        // Back on Projects, the new page is listed with a page prefix under Sub-pages.
        rule.onNodeWithText("📄 Roadmap").assertExists()
    }

    @Test
    fun shortcutsEnterAndBackspaceShapeTheBlocks() {
        open("Projects")
        rule.onNodeWithContentDescription("Add block").performClick()
        // "# " at the start of the new empty block is the heading shortcut; the marker does not
        // stay in the content, and the block becomes a level 1 heading, which the last assertion
        // checks.
        focused().performTextInput("# ")
        focused().performTextInput("Goals")
        // Enter ends the heading and moves focus to a new block, so the next input goes there.
        focused().performTextInput("\n")
        // "1. " turns that block into a numbered list item.
        focused().performTextInput("1. ")
        // The newline inside one input splits it into two items, Alpha and Beta, which the UI
        // numbers 1. and 2.
        focused().performTextInput("Alpha\nBeta")
        rule.onNodeWithText("1.").assertExists()
        rule.onNodeWithText("2.").assertExists()
        // Backspace at the start of "Beta": first back to a paragraph, then merged into "Alpha".
        repeat(2) { focused().performKeyInput { pressKey(Key.Backspace) } }
        field("AlphaBeta").assertExists()
        rule.onNodeWithText("2.").assertDoesNotExist()
        // Expected: the seeded paragraph of page 2, then the heading and the single merged list
        // item; any leftover Beta block would fail the comparison.
        onServer {
            blocks(2).map { it.text("type") to it.text("content") } == listOf(
                "paragraph" to "Everything we are building.",
                "heading" to "Goals",
                "numbered_list" to "AlphaBeta",
            )
        }
        // Index 1 is the heading, and its level lives in its data object.
        assertEquals(1, (blocks(2)[1]["data"] as JsonObject)["level"]!!.jsonPrimitive.int)
    }

    @Test
    fun blockMenuTurnsIndentsMovesAddsAndDeletes() {
        open("Projects")
        rule.onNodeWithContentDescription("Add block").performClick()
        focused().performTextInput("One\nTwo\nThree")
        // Starting order: the seed paragraph, then One, Two, Three; Two becomes a heading and is
        // indented under One.
        field("Two").performClick()
        blockMenu("Heading 2")
        blockMenu("Indent")
        field("Three").performClick()
        // Moving Three up takes it above One together with One's indented child Two, as the
        // expected order below shows.
        blockMenu("Move up")
        field("Two").performClick()
        // Four is added below Two, and Outdent leaves it at indent 0.
        blockMenu("Add below")
        focused().performTextInput("Four")
        blockMenu("Outdent")
        // The seed paragraph moves down past Three and is then deleted, leaving Three, One, Two,
        // Four.
        field("Everything we are building.").performClick()
        blockMenu("Move down")
        blockMenu("Delete")
        onServer {
            blocks(2).map { Triple(it.text("type"), it.text("content"), it.indent()) } == listOf(
                Triple("paragraph", "Three", 0),
                Triple("paragraph", "One", 0),
                Triple("heading", "Two", 1),
                Triple("paragraph", "Four", 0),
            )
        }
    }

    @Test
    fun todoTickToggleCollapseAndListNumbers() {
        open("Getting started")
        // The block list is the node that can scroll to a node; blocks further down are brought
        // into view with it before they are touched.
        val list = rule.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Invite a friend"))
        // onNode needs exactly one match, so this also checks that only one unticked checkbox is
        // on screen.
        rule.onNode(isToggleable() and isOff()).performClick()
        rule.onNode(isToggleable() and isOff()).assertDoesNotExist()
        list.performScrollToNode(hasText("Start writing"))
        rule.onNodeWithText("1.").assertExists()
        rule.onNodeWithText("2.").assertExists()
        list.performScrollToNode(hasText("Toggles hide their children until opened."))
        // Collapsing the toggle removes its child block's field, and expanding brings it back.
        rule.onNodeWithContentDescription("Collapse").performClick()
        field("Toggles hide their children until opened.").assertDoesNotExist()
        rule.onNodeWithContentDescription("Expand").performClick()
        field("Toggles hide their children until opened.").assertExists()
        // The block at index 3 of page 1 is the to-do ticked above; its flag arrives through
        // autosave.
        onServer { blocks(1)[3]["checked"]!!.jsonPrimitive.content == "true" }
    }

    @Test
    fun autosaveSendsTitleAndTextAfterTheDebounce() {
        open("Projects")
        // Replacing the title marks the page Unsaved until the debounced save lands.
        field("Projects").performTextReplacement("Projects 2026")
        // Enter in the title keeps it one line and moves on to the first text block.
        field("Projects 2026").performKeyInput { pressKey(Key.Enter) }
        // The title field still holds exactly the same text, so Enter added no line break.
        field("Projects 2026").assertExists()
        focused().assert(hasText("Everything we are building."))
        field("Everything we are building.").typeAtEnd(" Soon.")
        // Before the debounce passes, the status still reads Unsaved.
        rule.onNodeWithText("Unsaved").assertExists()
        // Title and first block must both reach the stub for the wait to end.
        onServer {
            stubServer.page(2)!!.text("title") == "Projects 2026" &&
                blocks(2)[0].text("content") == "Everything we are building. Soon."
        }
        // Once the save is done, the status returns to Saved.
        rule.waitForText("Saved")
    }

    /**
     * Loads page 2, changes it on the server from another client so the editor's revision is
     * stale, then edits and taps the Unsaved status, which brings up the conflict dialog without
     * waiting for the debounce.
     */
    private fun conflict(choice: String) {
        open("Projects")
        // This must come after open, so the editor holds the older revision.
        changeBehindTheApp()
        field("Everything we are building.").typeAtEnd(" Mine.")
        rule.onNodeWithText("Unsaved").performClick()
        rule.waitForText("This page changed elsewhere")
        rule.onNodeWithText(choice).performClick()
    }

    @Test
    fun conflictKeepMineSavesTheEditorCopy() {
        conflict("Keep mine")
        // Keep mine writes the editor's copy over the other client's text.
        onServer { blocks(2)[0].text("content") == "Everything we are building. Mine." }
    }

    @Test
    fun conflictUseLatestShowsTheServerCopy() {
        conflict("Use latest")
        // Use latest puts the server's text in the editor and leaves the stored text as the other
        // client wrote it.
        rule.waitForText("Changed elsewhere.")
        assertEquals("Changed elsewhere.", blocks(2)[0].text("content"))
    }

    @Test
    fun favouriteMoveAndTrash() {
        open("Projects")
        menu("Add to Favourites")
        rule.waitForText("Added to Favourites")
        // The stub stores the flag as a JSON boolean, read back as the string "true".
        assertEquals("true", stubServer.page(2)!!.text("favorite"))
        menu("Remove from Favourites")
        onServer { stubServer.page(2)!!.text("favorite") == "false" }
        menu("Move to…")
        // Page 5 is Meeting notes, as the parent_id check below shows.
        rule.onNodeWithText("📝 Meeting notes").performClick()
        onServer { stubServer.page(2)!!["parent_id"]?.jsonPrimitive?.intOrNull == 5 }
        rule.waitForText("📝 Meeting notes")
        menu("Move to Trash")
        // Trashing leaves the editor and returns to the Workspace list.
        rule.waitForText("Workspace")
        assertEquals("true", stubServer.page(2)!!.text("trashed"))
    }

    @Test
    fun insertedPageLinkOpensThePage() {
        open("Projects")
        menu("Insert page link")
        // The first click picks the target in the page picker; the second taps the link now shown
        // in the page.
        rule.onNodeWithText("📝 Meeting notes").performClick()
        rule.onNodeWithText("📝 Meeting notes").performClick()
        // The link opened Meeting notes, known here by a line of its content.
        rule.waitForText("We agreed the zeppelin mock-ups go out on Friday.")
        // The link block keeps the target's id under data.page_id.
        val link = blocks(2).single { it.text("type") == "page_link" }
        assertEquals(5, (link["data"] as JsonObject)["page_id"]!!.jsonPrimitive.int)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun insertedImageUploadsAndShows() {
        val file = File(rule.activity.cacheDir, "dot.png")
        // An 8×8 PNG written with Bitmap.compress, under the NATIVE graphics mode set on this
        // test, is the picture to upload.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A text file is picked first, and the app has to refuse it as an image.
        val notes = File(rule.activity.cacheDir, "notes.txt").apply { writeText("not a picture") }
        open("Projects")
        // The activity shadow records the intent that a menu entry starts and can feed a result
        // back for it.
        val activity = shadowOf(rule.activity)
        menu("Insert image")
        // Returning the text file's Uri as the picker result shows the unreadable-picture message.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        rule.waitForText("That file isn't a picture the app can read.")
        menu("Insert image")
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for a node described as Image on screen, then for the image block on the server.
        rule.waitUntilAtLeastOneExists(hasContentDescription("Image"), 10_000)
        onServer { blocks(2).any { it.text("type") == "image" } }
        val url = (blocks(2).single { it.text("type") == "image" }["data"] as JsonObject).text("url")!!
        // The stored URL is a path under /workspace/uploads/images/; the URL itself is the failure
        // message.
        assertTrue(url, url.startsWith("/workspace/uploads/images/"))
    }

    @Test
    fun pageOpenedOfflineIsReadOnly() {
        open("Projects")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Workspace")
        // Going offline only after the first open leaves the app a copy of the page to show.
        stubServer.offline = true
        rule.onAllNodes(hasText("Projects", substring = true)).onFirst().performClick()
        rule.waitForText("Offline · read-only copy")
        // The block text is shown without a set-text action, so it cannot be edited.
        rule.onNode(hasText("Everything we are building.")).assert(hasSetTextAction().not())
        // The page menu and the add-block button are gone in the read-only view.
        rule.onNodeWithContentDescription("Page menu").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add block").assertDoesNotExist()
    }

    private companion object {
        /** Edits page 2 from a second signed-in client, so the app's revision goes stale. */
        fun changeBehindTheApp() = runBlocking {
            // A separate ApiClient with no token asks for a token for demo, and a second client
            // then saves with it.
            val token = ApiClient(stubServer.baseUrl) { null }.issueToken("demo", "demo-pass", "other").token
            // Saving with the page's current revision token lets the save through and moves the
            // revision past the one the app loaded.
            val revision = stubServer.page(2)!!["revision_token"]!!.jsonPrimitive.content
            // Keeps the title and replaces page 2's blocks with one block reading "Changed
            // elsewhere."
            val latest = PageSave(revision, "Projects", listOf(ApiBlock(content = "Changed elsewhere.")))
            ApiClient(stubServer.baseUrl) { token }.savePage(2, latest)
        }
    }
}
