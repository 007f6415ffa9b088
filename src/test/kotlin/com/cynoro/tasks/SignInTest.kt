/*
 * Checks the sign-in form on the Tasks and Workspace launchers against the stub server, starting
 * signed out because StubRule is given no user. The tests fill the fields, watch whether the Sign
 * in button is enabled, and after a real sign-in count the stub's live tokens to confirm that
 * signing out revokes the token.
 */
package com.cynoro.tasks

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The click action picks out the button among the nodes whose text is Sign in.
 */
private val signInButton = hasText("Sign in") and hasClickAction()

/** Signing in and out on the Tasks launcher. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    // With no user the rule resets the stub and clears the session, so the activity opens on the
    // form.
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun enter(username: String, password: String) {
        rule.waitForText("Username")
        rule.onNodeWithText("Username").performTextInput(username)
        // An empty password is left untyped, so a test can check the button with a blank field.
        if (password.isNotEmpty()) rule.onNodeWithText("Password").performTextInput(password)
    }

    @Test
    fun blankFieldKeepsSignInDisabled() {
        enter("demo", "")
        rule.onNode(signInButton).assertIsNotEnabled()
        // One character in the blank field is enough to enable the button.
        rule.onNodeWithText("Password").performTextInput("x")
        rule.onNode(signInButton).assertIsEnabled()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        enter("demo", "wrong")
        rule.onNode(signInButton).performClick()
        rule.waitForText("Unable to sign in with that username and password.")
    }

    @Test
    fun signInThenSignOutRevokesTheToken() {
        enter("demo", "demo-pass")
        rule.onNode(signInButton).performClick()
        rule.waitForText("Quests")
        // Exactly one token is live after signing in, and none after signing out.
        assertEquals(1, stubServer.liveTokens())
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Username")
        assertEquals(0, stubServer.liveTokens())
    }
}

/** The Workspace launcher signs in with the same form. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceSignInTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<WorkspaceActivity>()

    @Test
    fun signInOpensTheWorkspace() {
        rule.waitForText("Username")
        rule.onNodeWithText("Username").performTextInput("demo")
        rule.onNodeWithText("Password").performTextInput("demo-pass")
        rule.onNode(signInButton).performClick()
        // Workspace on screen shows that the sign-in went through to the workspace.
        rule.waitForText("Workspace")
    }
}
