/*
 * Flips a subtask's completion and returns the parent task reloaded afterwards; repository
 * failures propagate to the caller.
 */
package com.cynoro.tasks.ui

import com.cynoro.tasks.data.Subtask
import com.cynoro.tasks.data.Task

internal suspend fun TasksViewModel.toggleSubtaskCompletion(subtask: Subtask, task: Task): Task {
    if (subtask.completed) {
        repository.reopenById(subtask.id)
    } else {
        repository.completeById(subtask.id)
    }
    return repository.task(task.id)
}
