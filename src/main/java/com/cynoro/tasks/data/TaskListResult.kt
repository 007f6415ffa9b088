/*
 * Pairs a task list with whether it came from the offline cache.
 */
package com.cynoro.tasks.data

data class TaskListResult(
    val response: TaskListResponse,
    val fromCache: Boolean,
)
