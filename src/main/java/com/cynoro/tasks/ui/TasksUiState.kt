package com.cynoro.tasks.ui

import com.cynoro.tasks.data.Counts
import com.cynoro.tasks.data.LifeProfile
import com.cynoro.tasks.data.ProjectRef
import com.cynoro.tasks.data.Task
import com.cynoro.tasks.data.TaskView

/** State of the task list screen, including the open editor if any. */
data class TasksUiState(
    val view: TaskView = TaskView.TODAY,
    val tasks: List<Task> = emptyList(),
    val counts: Counts = Counts(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val offline: Boolean = false,
    val profile: LifeProfile? = null,
    val projects: List<ProjectRef> = emptyList(),
    val error: String? = null,
    val editor: EditorState? = null
)
