/*
 * Serializable option pairing a numeric id with a display title.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class RelationChoice(
    val id: Int,
    val title: String,
)
