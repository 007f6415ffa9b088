package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

/** An achievement with its icon and an optional title. */
@Serializable
data class Achievement(val name: String, val icon: String, val title: String = "")
