/*
 * Describes a record save as a serializable payload whose revision token goes under the JSON key
 * revision_token, while title, blocks and values are optional and default to null.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RecordSave(
    @SerialName("revision_token")
    val revisionToken: String,
    val title: String? = null,
    val blocks: List<ApiBlock>? = null,
    val values: Map<String, JsonElement>? = null,
)
