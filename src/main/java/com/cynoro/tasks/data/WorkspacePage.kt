/*
 * Holds one workspace page decoded with kotlinx.serialization, mapping snake_case JSON keys
 * through SerialName.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, title or revision_token is absent; other fields fall back to their
 * defaults.
 */
@Serializable
data class WorkspacePage(
    val id: Int,
    @SerialName("parent_id") val parentId: Int? = null,
    val title: String,
    val icon: String = "📄",
    val tags: List<String> = emptyList(),
    val favorite: Boolean = false,
    @SerialName("revision_token") val revisionToken: String,
    val blocks: List<ApiBlock> = emptyList(),
    val children: List<PageRef> = emptyList(),
    val breadcrumbs: List<PageRef> = emptyList(),
    @SerialName("linked_pages") val linkedPages: Map<String, LinkedPage> = emptyMap(),
)
