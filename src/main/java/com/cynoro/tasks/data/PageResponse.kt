/*
 * Decodes a response body that nests one WorkspacePage under the page key.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class PageResponse(
    val page: WorkspacePage,
)
