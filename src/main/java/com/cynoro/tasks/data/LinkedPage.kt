/*
 * Serializable page reference: title plus icon, which defaults to a fixed emoji when omitted.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkedPage(
    val title: String,
    val icon: String = "📄",
)
