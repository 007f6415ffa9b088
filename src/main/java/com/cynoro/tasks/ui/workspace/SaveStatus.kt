/*
 * The four states a save can be in: saved, unsaved, in progress or failed.
 */
package com.cynoro.tasks.ui.workspace

enum class SaveStatus {
    Saved,
    Unsaved,
    Saving,
    Failed,
}
