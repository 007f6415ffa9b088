/*
 * Wraps database summaries in a list under the serialized key databases.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class DatabaseListResponse(
    val databases: List<DatabaseSummary>,
)
