/*
 * Serializable saved view record mapping snake_case keys onto its grouping and sorting fields.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id and name; absent keys take the defaults below.
 */
@Serializable
data class SavedView(
    val id: Int,
    val name: String,
    val type: String = "table",
    @SerialName("group_column") val groupColumn: String = "",
    @SerialName("sort_column") val sortColumn: String = "",
    @SerialName("sort_direction") val sortDirection: String = "asc",
)
