/*
 * Holds a serializable record summary in which a missing title decodes as "Untitled" and missing
 * values decode as an empty map.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RecordSummary(
    val id: Int,
    val title: String = "Untitled",
    val values: Map<String, JsonElement> = emptyMap(),
)
