/*
 * Models one database's schema, saved views and a list of record summaries, with a total count, a
 * truncated flag and nested relation title maps, decoded from JSON with kotlinx.serialization.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DatabaseDetail(
    val id: Int,
    val name: String,
    val icon: String = "🗃️",
    val description: String = "",
    @SerialName("title_column") val titleColumn: String = "",
    val columns: List<ColumnInfo> = emptyList(),
    val views: List<SavedView> = emptyList(),
    @SerialName("view_id") val viewId: Int? = null,
    val rows: List<RecordSummary> = emptyList(),
    val total: Int = 0,
    val truncated: Boolean = false,
    @SerialName("relation_titles") val relationTitles: Map<String, Map<String, String>> = emptyMap(),
)
