/*
 * Serializable payload of one task view: its name, tasks, counts.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class TaskListResponse(
    val view: String,
    val tasks: List<Task>,
    val counts: Counts,
)
