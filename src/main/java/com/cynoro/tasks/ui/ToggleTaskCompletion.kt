/*
 * Completes or reopens a task, posts messages on the outcome, and reloads the task list on every
 * path.
 */
package com.cynoro.tasks.ui

import com.cynoro.tasks.data.LifeRpg
import com.cynoro.tasks.data.Task
import kotlinx.coroutines.flow.update

internal suspend fun TasksViewModel.toggleTaskCompletion(task: Task) {
    if (task.completed) {
        runCatching { repository.reopen(task) }
            .onSuccess { reopenedTask -> _messages.send("Reopened: ${reopenedTask.title}") }
            .onFailure { error -> report(error) }
        loadTasks()
        return
    }

    // A failed completion is reported and the list reloaded before returning, skipping the profile
    // update and messages.
    val response = runCatching { repository.complete(task) }.getOrElse { error ->
        report(error)
        loadTasks()
        return
    }
    _state.update { state -> state.copy(profile = response.profile) }
    // An XP award message replaces the plain completion message; each unlocked achievement then
    // gets its own message.
    response.xp?.let { xp -> _messages.send("+${xp.awarded} XP · ${LifeRpg.statLabel(xp.stat)}") }
        ?: _messages.send("Completed: ${response.task.title}")
    response.achievements.forEach { achievement ->
        _messages.send("${achievement.icon} Achievement unlocked: ${achievement.name}")
    }
    loadTasks()
}
