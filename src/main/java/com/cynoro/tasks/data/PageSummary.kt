package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lightweight page row used to build the page tree. */
@Serializable
data class PageSummary(
    val id: Int,
    @SerialName("parent_id") val parentId: Int? = null,
    val title: String,
    val icon: String = "📄",
    val favorite: Boolean = false,
    @SerialName("updated_at") val updatedAt: String = "",
    val snippet: String = "",
)
