/*
 * Summarizes one database; missing icon, description or row_count fields decode to the defaults
 * shown.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DatabaseSummary(
    val id: Int,
    val name: String,
    val icon: String = "🗃️",
    val description: String = "",
    @SerialName("row_count") val rowCount: Int = 0,
)
