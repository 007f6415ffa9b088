package com.cynoro.tasks.data

/**
 * Turns the flat list of [PageSummary] rows (as stored, with parent_id) into the
 * visible rows of a nested tree. Pages without a parent, with an unknown parent or
 * pointing at themselves are treated as root nodes.
 */
object PageTree {
    fun rows(
        pages: List<PageSummary>,
        expanded: Set<Int>,
    ): List<PageTreeRow> {
        val ids = pages.map { it.id }.toHashSet()
        val byParent = pages.groupBy { page ->
            val parent = page.parentId
            // Keying orphans and self-parented pages under null makes them roots.
            if (parent == null || parent !in ids || parent == page.id) null else parent
        }
        val rows = mutableListOf<PageTreeRow>()
        val seen = HashSet<Int>()

        fun add(page: PageSummary, depth: Int) {
            // A repeated id yields only its first row, so each id appears once.
            if (!seen.add(page.id)) return
            val children = byParent[page.id].orEmpty()
            val isExpanded = page.id in expanded
            rows += PageTreeRow(
                page = page,
                depth = depth,
                hasChildren = children.isNotEmpty(),
                expanded = isExpanded,
            )
            // Collapsed pages emit no child rows, though hasChildren still reports them.
            if (isExpanded) children.forEach { add(it, depth + 1) }
        }

        byParent[null].orEmpty().forEach { add(it, 0) }
        return rows
    }
}
