package com.cynoro.tasks.data

/** One visible row in the page tree (flattened by expansion state). */
data class PageTreeRow(
    val page: PageSummary,
    val depth: Int,
    val hasChildren: Boolean,
    val expanded: Boolean,
)
