/*
 * Serializable page id and title; the icon falls back to its default when the JSON omits it.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class PageRef(val id: Int, val title: String, val icon: String = "📄")
