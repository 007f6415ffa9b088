package com.cynoro.tasks.ui.workspace

import com.cynoro.tasks.data.PageRef
import com.cynoro.tasks.data.RecordDetail
import com.cynoro.tasks.data.WorkspacePage

/** View a database record as a page. */
private fun RecordDetail.asPage(): WorkspacePage =
    WorkspacePage(
        id = id,
        icon = databaseIcon,
        title = title,
        revisionToken = revisionToken,
        blocks = blocks,
        // Its database is the only place this record appears.
        appearsIn = listOf(PageRef(databaseId, databaseName, databaseIcon))
    )
