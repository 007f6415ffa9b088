/*
 * Holds one record's full detail as decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys to properties and bundling its database, content blocks, column values, column
 * metadata and relation data.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, databaseId, databaseName and revisionToken lack defaults, so decoding fails when any is
 * missing. Values stay raw JsonElement per key.
 */
@Serializable
data class RecordDetail(
    val id: Int,
    @SerialName("database_id") val databaseId: Int,
    @SerialName("database_name") val databaseName: String,
    @SerialName("database_icon") val databaseIcon: String = "🗃️",
    val title: String = "",
    @SerialName("title_column") val titleColumn: String = "",
    @SerialName("revision_token") val revisionToken: String,
    val blocks: List<ApiBlock> = emptyList(),
    val values: Map<String, JsonElement> = emptyMap(),
    val columns: List<ColumnInfo> = emptyList(),
    @SerialName("relation_titles") val relationTitles: Map<String, Map<String, String>> = emptyMap(),
    @SerialName("relation_choices") val relationChoices: Map<String, List<RelationChoice>> = emptyMap(),
    @SerialName("back_relations") val backRelations: List<BackRelation> = emptyList(),
)
