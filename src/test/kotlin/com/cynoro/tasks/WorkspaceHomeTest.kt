/*
 * Drives the Workspace home screen under Robolectric, signed in as demo through the stub rule, and
 * checks both what the screen shows and what the stub server recorded. Each test first waits for
 * the home list to load, then works one feature: the page tree, search, the New page button, the
 * overflow menu entries or pull-to-refresh. The private helpers wrap the menu clicks and the timed
 * waits, so each test reads as a list of user steps. A second class checks the pure privacy-policy
 * address builder with no UI.
 */
package com.cynoro.tasks

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.espresso.Espresso
import com.cynoro.tasks.stub.bool
import com.cynoro.tasks.stub.str
import com.cynoro.tasks.ui.workspace.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Workspace home list and its menu, signed in as demo.
 *
 * The screen is pinned at 320dp wide: on a wider Robolectric screen a text field inside a dialog
 * (the New page dialog) re-measures forever and the test never gets idle (robolectric#8460).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class WorkspaceHomeTest {
    /**
     * JUnit makes the rule with the lower order the outer one, so this rule's setup runs before
     * the activity launches and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0) val stub = StubRule("demo")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<WorkspaceActivity>()

    /**
     * Every test calls this first, so later lookups do not run before the first load of the list
     * has finished.
     */
    private fun home() = rule.waitForText("Getting started", substring = true)

    /**
     * onNodeWithText needs exactly one match, so the menu entry's text must be unique on screen
     * while the menu is open.
     */
    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("Workspace menu").performClick()
        rule.onNodeWithText(entry).performClick()
    }

    /**
     * The match is on a substring, so every node that contains the text must be gone within ten
     * seconds.
     */
    private fun gone(text: String) = rule.waitUntilDoesNotExist(hasText(text, substring = true), 10_000)

    /** Waits until the home list, scrolled as needed, has a row with [text]. */
    private fun listed(text: String) = rule.waitUntil(10_000) {
        // performScrollToNode throws when the row is not there yet, and runCatching turns that
        // into false, so waitUntil keeps polling until the tree has the row or ten seconds pass.
        // onNode also fails if more than one scrollable node exists.
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun treeExpandsAndCollapsesWithFavouritesAndDatabases() {
        home()
        rule.onNodeWithText("Favorites").assertExists()
        // Meeting notes is the favourite: once under Favorites, once in the tree.
        assertEquals(2, rule.onAllNodesWithText("Meeting notes", substring = true).fetchSemanticsNodes().size)

        // Launch plan would sit right under Projects, which is on screen.
        rule.onNodeWithText("Launch plan", substring = true).assertDoesNotExist()
        // Only Projects has an Expand button at this point, so the single-node lookup is not
        // ambiguous.
        rule.onNodeWithContentDescription("Expand").performClick() // Projects
        listed("Launch plan")
        // This lookup is unique again because Projects now shows Collapse, which leaves Launch
        // plan's toggle as the only Expand.
        rule.onNodeWithContentDescription("Expand").performClick() // Launch plan
        listed("Checklist")
        // Scrolls back up to Projects, since two expanded levels may have pushed it off the
        // 470dp-high screen.
        listed("Projects")
        // Index 0 is the topmost Collapse, which is Projects. Collapsing it must hide both levels
        // below it, even though Launch plan itself was left expanded.
        rule.onAllNodesWithContentDescription("Collapse")[0].performClick() // Projects
        rule.onNodeWithText("Launch plan", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Checklist", substring = true).assertDoesNotExist()

        // Scrolling down to Authors brings the Databases section into the composed list before the
        // two assertExists checks.
        listed("Authors")
        rule.onNodeWithText("Databases").assertExists()
        rule.onNodeWithText("Reading list").assertExists()
    }

    @Test
    fun searchShowsMatchesThenNoMatchThenClearsBackToTheTree() {
        home()
        // The query is not part of the title Meeting notes, yet that row must stay while Getting
        // started goes, so matching here does not rest on the title text alone.
        rule.onNode(hasSetTextAction()).performTextInput("zeppelin")
        gone("Getting started")
        rule.onNodeWithText("Meeting notes", substring = true).assertExists()
        // Replacement swaps the whole query instead of appending to it, so the field holds only a
        // word that nothing matches.
        rule.onNode(hasSetTextAction()).performTextReplacement("qwertyuiop")
        rule.waitForText("No pages match.")
        rule.onNodeWithContentDescription("Clear search").performClick()
        home()
        rule.onNodeWithText("No pages match.").assertDoesNotExist()
    }

    @Test
    fun newPageFromTheFabOpensItAndJoinsTheTree() {
        home()
        rule.onNodeWithContentDescription("New page").performClick()
        // The search field also has a set-text action, so the extra "Untitled" match is needed to
        // make onNode find exactly one node.
        rule.onNode(hasSetTextAction() and hasText("Untitled")).performTextInput("Trip notes")
        rule.onNodeWithText("Create").performClick()
        // The new page is pushed over the home list.
        rule.waitUntilDoesNotExist(hasContentDescription("New page"), 10_000)
        // New ids in the stub store start at 1000. The exact id of the page depends on how many
        // ids were handed out before it, so a small window is scanned.
        assertTrue((1000..1010).any { stubServer.page(it)?.str("title") == "Trip notes" })
        // Back pops the page, and the reloaded list must now contain the new title.
        Espresso.pressBack()
        listed("Trip notes")
    }

    @Test
    fun trashListsTheTrashedPageAndUntrashRestoresIt() {
        home()
        menu("Trash")
        rule.waitForText("Old ideas", substring = true)
        rule.onNodeWithText("Untrash").performClick()
        rule.waitForText("Nothing in the Trash.")
        // Checks the server's copy and not just the screen. The first !! fails the test if page 6
        // is missing, and the second fails it if the page has no trashed value.
        assertFalse(stubServer.page(6)!!.bool("trashed")!!)
        rule.onNodeWithContentDescription("Back").performClick()
        listed("Old ideas")
    }

    @Test
    fun newDatabaseOpensAndIsListedAfterBack() {
        home()
        menu("New database")
        rule.waitForText("🗃️ New database") // DatabaseScreen's title: the stub's icon and the name
        Espresso.pressBack()
        // Waiting for the home row again makes sure the list has reloaded before the new database
        // is looked for.
        home()
        listed("New database")
    }

    @Test
    fun privacyPolicyViewsThePolicyUrl() {
        home()
        menu("Privacy Policy")
        // Robolectric records started intents instead of running them. nextStartedActivity takes
        // the next recorded one off that queue.
        val started: Intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://tasks.example/privacy"), started.data)
    }

    @Test
    fun settingsShowsTheUserAndSignOutRevokesTheToken() {
        home()
        menu("Settings")
        rule.waitForText("Signed in as")
        rule.onNodeWithText("demo").assertExists()
        // Before sign-out, exactly the one session created for demo is live.
        assertEquals(1, stubServer.liveTokens())
        rule.onNodeWithText("Sign out").performClick()
        // The Username field marks the sign-in screen. The server count must drop to zero, so
        // sign-out revokes the token on the server and does not only forget it on the device.
        rule.waitForText("Username")
        assertEquals(0, stubServer.liveTokens())
    }

    @Test
    fun offlineRefreshShowsTheCachedList() {
        home()
        // The flag is set only after the first load, so a cache exists when the swipe triggers a
        // refresh that fails.
        stubServer.offline = true
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitForText("Offline · showing your last synced pages")
        rule.onNodeWithText("Getting started", substring = true).assertExists()
    }
}

/** The site address the Privacy Policy entry opens. */
class PrivacyPolicyUrlTest {
    @Test
    fun policySitsUnderTheSiteAndNeedsAnHttpBase() {
        assertEquals("https://tasks.example/privacy", Settings.privacyPolicyUrl("https://tasks.example"))
        // A trailing slash on the base is dropped, so the path never gets a double slash.
        assertEquals("https://tasks.example/privacy", Settings.privacyPolicyUrl("https://tasks.example/"))
        assertEquals("http://localhost:8000/privacy", Settings.privacyPolicyUrl("http://localhost:8000/"))
        // A blank base gives null, both when empty and when it is whitespace only.
        assertNull(Settings.privacyPolicyUrl(""))
        assertNull(Settings.privacyPolicyUrl("  "))
    }
}
