package com.cynoro.tasks.ui

import com.cynoro.tasks.data.Task
import com.cynoro.tasks.data.TaskEdit

/** Working state of the task editor. */
data class EditorState(
    val task: Task?,                 // null when creating
    val initial: TaskEdit,
    val parentOptions: List<Task> = emptyList(),
    val saving: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
