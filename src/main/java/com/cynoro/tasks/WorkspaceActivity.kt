/*
 * Shows WorkspaceRoot inside TasksTheme and reads the repository from the application as
 * MainActivity does, so the application must be a TasksApplication for the cast to succeed.
 */
package com.cynoro.tasks

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.cynoro.tasks.ui.theme.TasksTheme
import com.cynoro.tasks.ui.workspace.WorkspaceRoot

/** The Workspace launcher. */
class WorkspaceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TasksTheme { WorkspaceRoot((application as TasksApplication).repository) } }
    }
}
