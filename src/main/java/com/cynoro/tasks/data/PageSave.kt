/*
 * Serializable page payload holding a title, an ApiBlock list and a revision token, whose key is
 * revision_token when encoded.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PageSave(
    @SerialName("revision_token") val revisionToken: String,
    val title: String,
    val blocks: List<ApiBlock>,
)
