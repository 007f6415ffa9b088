/*
 * JSON payload for creating a page: a title plus an optional parent id, sent as parent_id.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PageCreate(
    val title: String,
    @SerialName("parent_id") val parentId: Int? = null,
)
