/*
 * Immutable snapshot of the workspace screen, which WorkspaceViewModel publishes through a
 * StateFlow and replaces with copy on each change.
 */
package com.cynoro.tasks.ui.workspace

import com.cynoro.tasks.data.DatabaseSummary
import com.cynoro.tasks.data.PageSummary

/**
 * Null results means no search is shown. A null trash keeps the trash sheet closed, while an empty
 * list opens it before loading finishes. The last stack entry is the screen on top.
 */
data class WorkspaceUiState(
    val pages: List<PageSummary> = emptyList(),
    val expanded: Set<Int> = emptySet(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val query: String = "",
    /** A search request is in flight. */
    val searching: Boolean = false,
    val results: List<PageSummary>? = null,
    val stack: List<Screen> = emptyList(),
    val databases: List<DatabaseSummary> = emptyList(),
    val offline: Boolean = false,
    val trash: List<PageSummary>? = null
)
