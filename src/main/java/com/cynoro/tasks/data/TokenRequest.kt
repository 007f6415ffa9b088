package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sign-in body for auth/token/. */
@Serializable
data class TokenRequest(
    val username: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
)
