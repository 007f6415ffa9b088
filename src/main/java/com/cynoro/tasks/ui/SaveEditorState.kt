/*
 * Persists an editor submission, then either closes the editor and reloads tasks or reports the
 * error inside the still-open editor.
 */
package com.cynoro.tasks.ui

import com.cynoro.tasks.data.TaskEdit
import com.cynoro.tasks.data.friendlyMessage

internal suspend fun TasksViewModel.saveEditorState(state: EditorState, edit: TaskEdit) {
    runCatching {
        // A null state.task means a new task, so create is used; the same check later picks the
        // success message.
        state.task?.let { task -> repository.update(task, edit) } ?: repository.create(edit)
    }.fold(
        onSuccess = { savedTask ->
            closeEditor()
            val message = if (state.task == null) "Quest added: ${savedTask.title}" else "Saved"
            _messages.send(message)
            loadTasks()
        },
        onFailure = { error ->
            handleAuth(error)
            // The submitted edit is kept so the user's input survives a failed save.
            updateEditor { it.copy(initial = edit, saving = false, error = error.friendlyMessage()) }
        },
    )
}
