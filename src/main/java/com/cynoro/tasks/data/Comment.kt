/*
 * Serializable comment record whose createdAt property is stored under the serial key created_at.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val id: Int,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)
