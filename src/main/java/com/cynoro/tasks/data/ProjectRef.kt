/*
 * A serializable id and name pair; decoding needs both fields, since neither has a default.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectRef(
    val id: Int,
    val name: String,
)
