/*
 * Serializable pair of an error string and an optional RecordDetail, both defaulting when absent.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordConflict(
    val error: String = "",
    val record: RecordDetail? = null
)
