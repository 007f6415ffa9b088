/*
 * Serializable reference to a titled row in a named database, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackRelation(
  @SerialName("database_id") val databaseId: Int,
  @SerialName("database_name") val databaseName: String,
  @SerialName("row_id") val rowId: Int,
  val title: String,
)
