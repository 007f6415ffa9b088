/*
 * Turns the repository's username stream into a session state and picks the screen to show: a
 * spinner before the first value, the login screen when no user is set, otherwise the workspace.
 * The mapped flow is remembered per repository, and the workspace view model is keyed by username.
 */
package com.cynoro.tasks.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynoro.tasks.data.TaskRepository
import com.cynoro.tasks.ui.LoginScreen
import kotlinx.coroutines.flow.map

@Composable
fun WorkspaceRoot(repository: TaskRepository) {
    // Keyed on repository so the mapped flow is rebuilt only when the repository changes, not on
    // every recomposition, which would restart collection.
    val sessionFlow = remember(repository) {
        // A null username means signed out; any non-null value is treated as signed in.
        repository.username
            .map { username ->
                if (username == null) Session.SignedOut
                else Session.SignedIn(username)
            }
    }
    // Loading is shown until repository.username emits its first value.
    val session by sessionFlow.collectAsStateWithLifecycle(initialValue = Session.Loading)

    Surface(Modifier.fillMaxSize()) {
        when (val s = session) {
            Session.Loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            Session.SignedOut -> {
                LoginScreen(repository)
            }
            is Session.SignedIn -> {
                // One view model per signed-in user
                val key = "workspace-${s.username}"
                // The key, for example "workspace-ana" for user ana, makes a different user get a
                // separate view model instead of reusing the previous user's instance.
                val workspaceViewModel: WorkspaceViewModel = viewModel(key = key) {
                    WorkspaceViewModel(repository)
                }
                WorkspaceScreen(
                    viewModel = workspaceViewModel,
                    username = s.username,
                )
            }
        }
    }
}
