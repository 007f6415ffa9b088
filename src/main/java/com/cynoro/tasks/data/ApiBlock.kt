package com.cynoro.tasks.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A content block; every field falls back to a default when absent. */
@Serializable
data class ApiBlock(
    val type: String = "paragraph",
    val content: String = "",
    val checked: Boolean = false,
    val data: JsonObject = JsonObject(emptyMap()),
)
