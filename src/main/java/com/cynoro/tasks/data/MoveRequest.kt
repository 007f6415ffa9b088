/*
 * Serializable body holding a nullable parent id, serialized under the key "parent_id".
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoveRequest(
    @SerialName("parent_id") val parentId: Int?,
)
