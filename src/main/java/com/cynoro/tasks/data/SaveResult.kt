/*
 * Save outcome: the saved WorkspacePage, or a conflict whose latest page may be null.
 */
package com.cynoro.tasks.data

sealed interface SaveResult {
    data class Saved(val page: WorkspacePage) : SaveResult
    data class Conflict(val latest: WorkspacePage?) : SaveResult
}
