/*
 * Holds an ApiUser and a LifeProfile, serialized under the keys user and profile.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val user: ApiUser,
    val profile: LifeProfile,
)
