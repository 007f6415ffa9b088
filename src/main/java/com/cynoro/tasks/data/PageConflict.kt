/*
 * Serializable error text and optional page; defaults let either field be absent when decoding.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class PageConflict(
    val error: String = "",
    val page: WorkspacePage? = null,
)
