/*
 * Wraps a single database detail under the serialized key database.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class DatabaseResponse(
    val database: DatabaseDetail,
)
