package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

/**
 * Expects the single task nested under a "task" key.
 */
@Serializable
data class TaskResponse(val task: Task)
