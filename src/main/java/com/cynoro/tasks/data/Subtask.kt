/*
 * Holds one subtask's id, title and completion flag, serializable via kotlinx.serialization.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class Subtask(
    val id:Int,
    val title: String,
    val completed: Boolean
)
