/*
 * Wraps a JSON list of page summaries held under the key pages.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class PageListResponse(val pages: List<PageSummary>)
