package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Quick-add or subtask body; null fields are left out of the request. */
@Serializable
data class TaskInput(
    val text: String? = null,
    val title: String? = null,
    @SerialName("parent_id") val parentId: Int? = null,
    @SerialName("life_stat") val lifeStat: String? = null,
    @SerialName("life_difficulty") val difficulty: String? = null,
)
