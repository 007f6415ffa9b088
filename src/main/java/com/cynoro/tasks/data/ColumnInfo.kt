/*
 * Serializable column description; missing fields decode as a text column with no options and no
 * relation database id (key relation_database_id).
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ColumnInfo(
    val name: String,
    val type: String = "text",
    val options: List<String> = emptyList(),
    @SerialName("relation_database_id") val relationDatabaseId: Int? = null,
)
