package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

/** Open-task counts per view; a missing count reads as 0. */
@Serializable
data class Counts(
    val today: Int = 0,
    val inbox: Int = 0,
    val upcoming: Int = 0,
    val all: Int = 0,
)
