/*
 * Turns the repository's stored username into a three-state session and renders a spinner, the
 * login screen or the task screen for it, passing the repository into both screens.
 */
package com.cynoro.tasks.ui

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
import kotlinx.coroutines.flow.map

/**
 * Chooses between the login screen and the signed-in task app based on the
 * stored session. A per-username ViewModel means a different user
 * signing in gets a clean view model.
 */
@Composable
fun TasksRoot(repository: TaskRepository) {
    // Keying remember on repository keeps the mapped flow stable across recompositions, so
    // collection restarts only when the repository changes; Loading shows until the first
    // emission.
    val session by remember(repository) {
        // Only null means signed out; any non-null name, even an empty one, yields SignedIn.
        repository.username.map { name ->
            if (name == null) Session.SignedOut else Session.SignedIn(name)
        }
    }.collectAsStateWithLifecycle(Session.Loading)

    Surface(modifier = Modifier.fillMaxSize()) {
        // Copying the delegated state into a local lets the SignedIn branch smart-cast and read
        // username.
        when (val current = session) {
            Session.Loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }

            Session.SignedOut -> LoginScreen(repository)

            is Session.SignedIn -> {
                // The factory lambda runs only when no ViewModel exists yet for this key.
                val viewModel: TasksViewModel = viewModel(
                    key = "tasks-${current.username}"
                ) { TasksViewModel(repository) }
                TasksScreen(viewModel, current.username)
            }
        }
    }
}
