/*
 * Payload holding a task and profile, where absent xp decodes as null and absent achievements as
 * an empty list.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class CompleteResponse(
    val task: Task,
    val xp: XpAward? = null,
    val achievements: List<Achievement> = emptyList(),
    val profile: LifeProfile,
)
