/*
 * Shows TasksRoot inside TasksTheme and hands it the repository of the application object, which
 * the cast requires to be a TasksApplication.
 */
package com.cynoro.tasks

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.cynoro.tasks.ui.TasksRoot
import com.cynoro.tasks.ui.theme.TasksTheme

/** The Tasks launcher. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TasksTheme { TasksRoot((application as TasksApplication).repository) } }
    }
}
