// The start command (see README): the stub API server, then both launchers under Robolectric,
// which stands in for the Android host. Prints what each first screen shows.
package com.cynoro.tasks.stub

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.cynoro.tasks.MainActivity
import com.cynoro.tasks.WorkspaceActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private val server by lazy { StubServer.start().also { System.setProperty("tasks.apiBaseUrl", it.baseUrl) } }

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun tasks() = show(MainActivity::class.java)

    @Test fun workspace() = show(WorkspaceActivity::class.java)

    @OptIn(ExperimentalTestApi::class)
    private fun show(activity: Class<out Activity>) {
        println("${activity.simpleName} against ${server.baseUrl}")
        ActivityScenario.launch(activity).use {
            rule.waitUntilAtLeastOneExists(hasText("Sign in"), 10_000)
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("${activity.simpleName} shows: ${texts.joinToString(" | ")}")
        }
    }
}
