/*
 * Holds the task screen's UI state in one StateFlow and sends one-off text messages through a
 * buffered channel, with all repository calls run in viewModelScope coroutines. Actions that
 * should change the list at once edit state first, then launch the repository call and usually
 * reload through loadTasks. Editor actions share editorAction, which marks the editor busy, runs a
 * suspend call that returns the refreshed task, and writes that task back into the editor.
 * Failures pass through handleAuth, so a 401 ApiException signs the user out.
 */
package com.cynoro.tasks.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.tasks.data.ApiException
import com.cynoro.tasks.data.Attachment
import com.cynoro.tasks.data.Comment
import com.cynoro.tasks.data.Reminder
import com.cynoro.tasks.data.Subtask
import com.cynoro.tasks.data.Task
import com.cynoro.tasks.data.TaskEdit
import com.cynoro.tasks.data.TaskRepository
import com.cynoro.tasks.data.TaskView
import com.cynoro.tasks.data.friendlyMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class TasksViewModel(internal val repository: TaskRepository) : ViewModel() {
    internal val _state = MutableStateFlow(TasksUiState())
    val state: StateFlow<TasksUiState> = _state.asStateFlow()

    /**
     * With a buffered channel, send suspends only once the buffer is full. receiveAsFlow hands
     * each message to just one collector, so a message is shown once and not replayed.
     */
    internal val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init {
        // The first load sets loading rather than refreshing, so the UI can tell the initial load
        // apart from a pull-to-refresh.
        refresh(initial = true)
    }

    fun selectView(view: TaskView) {
        // Choosing the current view again does nothing, so the visible list is not cleared and
        // fetched again.
        if (view == _state.value.view) return
        _state.update {
            it.copy(
                view = view,
                tasks = emptyList(),
                loading = true,
                error = null
            )
        }
        loadTasks()
    }

    fun refresh(initial: Boolean = false) {
        // initial = true gives loading = true and refreshing = false; the default gives the
        // reverse. loadTasks clears both flags when its call settles for the same view.
        _state.update { it.copy(loading = initial, refreshing = !initial) }
        loadTasks()
        // Profile and projects load in their own coroutine beside the task load. A profile failure
        // goes through handleAuth; a projects failure leaves the previous projects in state.
        viewModelScope.launch {
            runCatching { repository.profile() }
                .onSuccess { response -> _state.update { it.copy(profile = response.profile) } }
                .onFailure(::handleAuth)
            runCatching { repository.projects() }
                .onSuccess { projects -> _state.update { it.copy(projects = projects) } }
        }
    }

    internal fun loadTasks() {
        // The view is captured before launching so that the result can be matched against whatever
        // view is current when the call finishes.
        val requestedView = _state.value.view
        viewModelScope.launch {
            runCatching { repository.tasks(requestedView) }
                .onSuccess { result ->
                    // Drop results for a view the user has already left.
                    if (_state.value.view == requestedView) {
                        _state.update {
                            it.copy(
                                tasks = result.response.tasks,
                                counts = result.response.counts,
                                loading = false,
                                refreshing = false,
                                offline = result.fromCache,
                                error = null
                            )
                        }
                    }
                }
                .onFailure { error ->
                    handleAuth(error)
                    // Failures for a view the user has already left are dropped too.
                    if (_state.value.view != requestedView) return@onFailure
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = error.friendlyMessage()
                        )
                    }
                }
        }
    }

    fun quickAdd(text: String, lifeStat: String, difficulty: String) {
        viewModelScope.launch {
            runCatching { repository.quickAdd(text, lifeStat, difficulty) }
                .onSuccess { task ->
                    _messages.send("Quest added: ${task.title}")
                    // The list is reloaded so the new task appears in the current view with
                    // updated counts.
                    loadTasks()
                }
                .onFailure { report(it) }
        }
    }

    fun toggle(task: Task) {
        // Remove the task from the list right away; the server update follows.
        _state.update { current ->
            current.copy(tasks = current.tasks.filterNot { it.id == task.id })
        }
        // The task is filtered out synchronously, so the UI changes before the launched coroutine
        // starts.
        viewModelScope.launch { toggleTaskCompletion(task) }
    }

    /**
     * For an existing task the form starts from TaskEdit.from(task); with a null task it starts
     * from TaskEdit("", "").
     */
    fun openEditor(task: Task?, initial: TaskEdit = task?.let(TaskEdit::from) ?: TaskEdit("", "")) {
        _state.update {
            it.copy(
                editor = EditorState(task = task, initial = initial)
            )
        }
        viewModelScope.launch { loadEditorTasks(task) }
    }

    fun closeEditor() {
        _state.update { it.copy(editor = null) }
    }

    fun saveEditor(edit: TaskEdit) {
        // Does nothing when no editor is open. The editor snapshot taken here is what the launched
        // save receives.
        val editor = _state.value.editor ?: return
        updateEditor { it.copy(saving = true, error = null) }
        viewModelScope.launch { saveEditorState(editor, edit) }
    }

    fun addSubtask(title: String) {
        editorAction { task ->
            repository.addSubtask(task.id, title)
            // The task is fetched again after adding, so the editor gets the whole updated task
            // rather than just the new subtask.
            repository.task(task.id)
        }
    }

    fun toggleSubtask(subtask: Subtask) {
        editorAction { task ->
            toggleSubtaskCompletion(subtask, task)
        }
    }

    fun deleteSubtask(subtask: Subtask) {
        editorAction { task ->
            repository.deleteById(subtask.id)
            repository.task(task.id)
        }
    }

    fun addReminder(remindAt: String) {
        editorAction { task -> repository.addReminder(task.id, remindAt) }
    }

    fun deleteReminder(reminder: Reminder) {
        editorAction { task -> repository.deleteReminder(task.id, reminder.id) }
    }

    fun addComment(body: String) {
        editorAction { task -> repository.addComment(task.id, body) }
    }

    fun deleteComment(comment: Comment) {
        editorAction { task -> repository.deleteComment(task.id, comment.id) }
    }

    fun uploadAttachment(uri: Uri) {
        editorAction { task -> repository.uploadAttachment(task.id, uri) }
    }

    fun deleteAttachment(attachment: Attachment) {
        editorAction { task -> repository.deleteAttachment(task.id, attachment.id) }
    }

    private fun editorAction(action: suspend (Task) -> Task) {
        // A new-task editor has task == null, so all editorAction callers are ignored until the
        // task exists.
        val task = _state.value.editor?.task ?: return
        updateEditor { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching { action(task) }
                .onSuccess { refreshed ->
                    updateEditor {
                        it.copy(
                            task = refreshed,
                            busy = false
                        )
                    }
                }
                .onFailure { error ->
                    handleAuth(error)
                    updateEditor { it.copy(busy = false, error = error.friendlyMessage()) }
                }
            // The list reloads after both success and failure, so it reflects the server either
            // way.
            loadTasks()
        }
    }

    internal fun updateEditor(transform: (EditorState) -> EditorState) {
        _state.update { current ->
            current.copy(editor = current.editor?.let(transform))
        }
    }

    fun setChecklistItem(task: Task, index: Int, checked: Boolean) {
        viewModelScope.launch {
            runCatching { repository.setChecklistItem(task, index, checked) }
                .onSuccess { updated ->
                    _state.update { current ->
                        current.copy(tasks = current.tasks.map { if (it.id == updated.id) updated else it })
                    }
                }
                .onFailure { report(it) }
        }
    }

    fun delete(task: Task) {
        _state.update { current ->
            current.copy(tasks = current.tasks.filterNot { it.id == task.id })
        }
        viewModelScope.launch {
            runCatching { repository.delete(task) }
                .onSuccess { _messages.send("Deleted: ${task.title}") }
                .onFailure { error -> report(error) }
            // If the delete failed and the server still has the task, this reload brings it back
            // into the list.
            loadTasks()
        }
    }

    fun signOut() {
        viewModelScope.launch {
            repository.signOut()
        }
    }

    internal suspend fun report(error: Throwable) {
        // Auth is checked before the message is queued, so a 401 both starts sign-out and shows
        // its message.
        handleAuth(error)
        _messages.send(error.friendlyMessage())
    }

    // An expired or rejected session signs the user out.
    internal fun handleAuth(error: Throwable) {
        // Only status 401 triggers this; any other error is left to the caller.
        if (error is ApiException && error.status == 401) signOut()
    }
}
