/*
 * Serializable stat progress record; decoding requires all four fields, including the nested level
 * details.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class StatProgress(
    val key: String,
    val label: String,
    val xp: Int,
    val level: LevelDetails,
)
