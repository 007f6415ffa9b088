/*
 * Shared setup for the Robolectric UI tests. A lazy stub server is started once per JVM and
 * publishes its URL through a system property. A JUnit rule restores the seed data and signs the
 * app out or in before each activity starts, and a text wait with a ten second limit covers
 * screens that follow a server call.
 */
package com.cynoro.tasks

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.cynoro.tasks.data.sessionStore
import com.cynoro.tasks.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** The stub API server, started once per test JVM; the app reads its URL from tasks.apiBaseUrl. */
val stubServer: StubServer by lazy {
    // The property is set as soon as the server starts, on first use of stubServer, which StubRule
    // triggers before any activity launches.
    StubServer.start().also { System.setProperty("tasks.apiBaseUrl", it.baseUrl) }
}

/**
 * Runs before the activity starts: the stub's seed data back, and the app signed out, or
 * signed in as [user] when one is given.
 */
class StubRule(private val user: String? = null, private val password: String = "$user-pass") : ExternalResource() {
    override fun before() {
        // Seed data is restored, so edits from one test do not carry into the next.
        stubServer.reset()
        val app = ApplicationProvider.getApplicationContext<TasksApplication>()
        runBlocking {
            // Clearing the session store signs the app out; the sign-in then goes through the
            // app's own repository, so the activity opens already signed in.
            app.sessionStore.edit { it.clear() }
            // Without a password the default is the user name followed by -pass, for example
            // demo-pass for demo.
            if (user != null) app.repository.signIn(user, password)
        }
    }
}

/** Waits for a node with [text], e.g. a screen that follows a server call. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntilAtLeastOneExists(hasText(text, substring), 10_000)
