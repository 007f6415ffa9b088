/*
 * Serializable reminder: JSON key remind_at fills remindAt, and a missing sent decodes as false.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reminder(
    val id: Int,
    @SerialName("remind_at") val remindAt: String,
    val sent: Boolean = false,
)
