/*
 * Checks the quest list in MainActivity with demo signed in and the stub freshly seeded, covering
 * view switching, the offline copy, recovery after an error, the profile card and completion.
 * Refreshes are swipes on the lazy list, and quest checkboxes are found through the node that
 * carries their title. A separate ApiClient adds a task behind the app's back, so that only a
 * refresh can show it.
 */
package com.cynoro.tasks

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.cynoro.tasks.data.ApiClient
import com.cynoro.tasks.data.TaskInput
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The quest list, its views, offline copy, refresh, profile card and completion. */
@RunWith(RobolectricTestRunner::class)
class TasksListTest {
    @get:Rule(order = 0) val stub = StubRule("demo")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Swipes across the full height of the list, from its top edge to its bottom edge, to trigger
     * a refresh.
     */
    private fun pullToRefresh() = rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(top, bottom) }

    /**
     * The checkbox is the toggleable node whose parent carries the title.
     */
    private fun checkboxOf(title: String) = rule.onNode(isToggleable() and hasParent(hasText(title)))

    @Test
    fun viewChipsShowCountsAndSwitchLists() {
        rule.waitForText("Pack for the trip")
        // The counts come from the seed: 3 today, 2 in Inbox, 1 in the next 7 days, 6 in all.
        listOf("Today · 3", "Inbox · 2", "Next 7 days · 1", "All · 6", "Done").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Inbox · 2").performClick()
        rule.waitForText("Clean the garage")
        rule.onNodeWithText("Pack for the trip").assertDoesNotExist()
    }

    @Test
    fun offlineShowsTheLastSyncedList() {
        rule.waitForText("Pack for the trip")
        // Offline only after the first load, so there is a synced list to fall back on.
        stubServer.offline = true
        pullToRefresh()
        rule.waitForText("Offline · showing your last synced list")
        rule.onNodeWithText("Pack for the trip").assertExists()
    }

    @Test
    fun retryAfterAnErrorAndPullToRefresh() {
        rule.waitForText("Pack for the trip")
        rule.onNodeWithText("Done").performClick()
        rule.waitForText("Buy groceries")
        stubServer.offline = true
        rule.onNodeWithText("Inbox · 2").performClick()
        // Inbox is loaded while the stub is offline, which brings up the error and its Retry.
        rule.waitForText("You're offline. Check your connection and try again.")
        stubServer.offline = false
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("Clean the garage")
        // A separate client adds a task the app has not loaded, and only the refresh brings it in.
        val token = runBlocking { ApiClient(stubServer.baseUrl) { null }.issueToken("demo", "demo-pass", "test").token }
        runBlocking { ApiClient(stubServer.baseUrl) { token }.createTask(TaskInput(text = "Water the plants")) }
        pullToRefresh()
        rule.waitForText("Water the plants")
    }

    @Test
    fun profileCardShowsLevelXpStreakAndCoins() {
        rule.waitForText("Aria")
        listOf("Apprentice", "LV 3", "40/300 XP", "🔥 2 day streak", "◎ 42").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun completingAwardsXpAndAnAchievementThenReopens() {
        rule.waitForText("Review pull requests")
        // The first profile load must land before completing, or its older XP replaces the award's.
        rule.waitForText("40/300 XP")
        checkboxOf("Review pull requests").performClick()
        rule.waitForText("+30 XP", substring = true)
        // Completing adds 30 XP to the seeded 40, which gives 70/300, and unlocks the first
        // achievement.
        rule.waitForText("70/300 XP")
        rule.waitForText("🏆 Achievement unlocked: First Quest")
        rule.onNodeWithText("Done").performClick()
        rule.waitForText("Buy groceries")
        // In the Done view, ticking a completed quest reopens it.
        checkboxOf("Buy groceries").performClick()
        rule.waitForText("Reopened: Buy groceries")
    }
}
