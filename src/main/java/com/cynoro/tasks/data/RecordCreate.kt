/*
 * Serializable map of string keys to raw JSON values, empty by default.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RecordCreate(
    val values: Map<String, JsonElement> = emptyMap()
)
