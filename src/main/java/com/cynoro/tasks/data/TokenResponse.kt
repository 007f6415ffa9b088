package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

/** A newly issued token and the user it belongs to. */
@Serializable
data class TokenResponse(
    val token: String,
    val user: ApiUser,
)
