/*
 * Fills the editor with the edited task's latest copy and its candidate parents, silently skipping
 * any fetch that fails.
 */
package com.cynoro.tasks.ui

import com.cynoro.tasks.data.Task
import com.cynoro.tasks.data.TaskView

internal suspend fun TasksViewModel.loadEditorTasks(task: Task?) {
    if (task != null) {
        runCatching { repository.task(task.id) }
            .onSuccess { loadedTask -> updateEditor { it.copy(task = loadedTask) } }
    }
    runCatching { repository.tasks(TaskView.ALL).response.tasks }
        .onSuccess { allTasks ->
            updateEditor {
                // Excludes the edited task so it can't be its own parent; with null, all tasks
                // remain.
                it.copy(parentOptions = allTasks.filter { candidate -> task == null || candidate.id != task.id })
            }
        }
}
