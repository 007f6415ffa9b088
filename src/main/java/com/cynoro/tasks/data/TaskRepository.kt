/*
 * Sits in front of ApiClient for the data layer. Session state lives in the "session" DataStore.
 * ApiClient reads the token from it through the lambda passed at construction, so signIn and
 * signOut change what later requests carry. Task lists are fetched live, their raw JSON is kept
 * per view under filesDir, and that copy is served when the network fails. Most other methods pass
 * straight to ApiClient, reducing a Task to its id.
 */
package com.cynoro.tasks.data

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal val Context.sessionStore by preferencesDataStore(name = "session")
internal val TOKEN = stringPreferencesKey("token")
internal val USERNAME = stringPreferencesKey("username")

class TaskRepository(private val context: Context, baseUrl: String) {
    // The lambda reads the store afresh whenever ApiClient invokes it, so it returns null once
    // signed out.
    private val api = ApiClient(baseUrl) {
        context.sessionStore.data.first()[TOKEN]
    }
    // Holds one raw JSON file per view, for example "today.json" for TODAY; signOut deletes the
    // whole directory.
    private val cacheDir = File(context.filesDir, "task-cache")

    val workspace = WorkspaceRepository(context, api)

    // Emits null whenever no token is stored, even if a username is still present.
    val username: Flow<String?> = context.sessionStore.data.map { prefs ->
        if (prefs[TOKEN] != null) prefs[USERNAME] else null
    }

    suspend fun signIn(username: String, password: String) {
        // The device label is trimmed so that a blank manufacturer or model leaves no stray edge
        // space, e.g. " Pixel" becomes "Pixel".
        val response = api.issueToken(username.trim(), password, "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        context.sessionStore.edit {
            it[TOKEN] = response.token
            it[USERNAME] = response.user.username
        }
    }

    suspend fun signOut() {
        // Revoking must come before the store is cleared, because the token lambda reads the
        // store; its failure is ignored so that local sign-out always proceeds.
        runCatching { api.revokeToken() }
        context.sessionStore.edit { it.clear() }
        workspace.clear()
        withContext(Dispatchers.IO) { cacheDir.deleteRecursively() }
    }

    /// Live fetch; on an I/O failure, fall back to the last cached copy of this view.
    suspend fun tasks(view: TaskView): TaskListResult {
        val cacheFile = File(cacheDir, "${view.apiName}.json")
        return try {
            // The body is decoded before it is written, so a body that fails to decode throws and
            // is never cached.
            val body = api.tasksRaw(view)
            val response = api.decodeTasks(body)
            withContext(Dispatchers.IO) {
                cacheDir.mkdirs()
                cacheFile.writeText(body)
            }
            TaskListResult(response, fromCache = false)
        } catch (e: IOException) {
            // Only IOException triggers the fallback. If no cache file exists, the original error
            // is rethrown. A cached copy that fails to decode throws its own error.
            withContext(Dispatchers.IO) { cacheFile.takeIf { it.exists() }?.readText() }
                ?.let { TaskListResult(api.decodeTasks(it), fromCache = true) }
                ?: throw e
        }
    }

    suspend fun profile() = api.profile()

    suspend fun quickAdd(text: String, lifeStat: String?, difficulty: String?) =
        api.createTask(TaskInput(text = text, lifeStat = lifeStat, difficulty = difficulty))

    suspend fun create(edit: TaskEdit) = api.createTask(edit.toJson())

    /// Fetch one task by id, live from the server.
    suspend fun task(id: Int) = api.task(id)

    suspend fun addSubtask(parentId: Int, title: String) =
        api.createTask(TaskInput(title = title, parentId = parentId))

    suspend fun update(task: Task, edit: TaskEdit) = api.updateTask(task.id, edit.toJson())

    suspend fun delete(task: Task) {
        api.deleteTask(task.id)
    }

    suspend fun setChecklistItem(task: Task, index: Int, checked: Boolean) =
        api.setChecklistItem(task.id, index, checked)

    suspend fun addReminder(taskId: Int, remindAt: String) =
        api.addReminder(taskId, remindAt)

    suspend fun deleteReminder(taskId: Int, reminderId: Int) =
        api.deleteReminder(taskId, reminderId)

    suspend fun addComment(taskId: Int, body: String) = api.addComment(taskId, body)

    suspend fun deleteComment(taskId: Int, commentId: Int) =
        api.deleteComment(taskId, commentId)

    /// Reads the picked file off-thread, then uploads it under its display name.
    suspend fun uploadAttachment(taskId: Int, uri: Uri): Task {
        val resolver = context.contentResolver
        val (name, bytes) = withContext(Dispatchers.IO) {
            // The name falls back from the provider's display name to the last URI path segment,
            // then to "attachment".
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: uri.lastPathSegment
                ?: "attachment"
            // A null stream from the resolver is reported with a message for the user.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalStateException("Couldn't read that file.")
            name to bytes
        }
        // The whole file is held in memory as bytes; an unknown MIME type is sent as
        // application/octet-stream.
        return api.uploadAttachment(
            taskId, name,
            resolver.getType(uri) ?: "application/octet-stream", bytes,
        )
    }

    suspend fun deleteAttachment(taskId: Int, attachmentId: Int) =
        api.deleteAttachment(taskId, attachmentId)

    suspend fun complete(task: Task) = api.completeTask(task.id)

    /// Variants that act on a bare task id.
    suspend fun completeById(id: Int) = api.completeTask(id)
    suspend fun reopenById(id: Int) = api.reopenTask(id)
    suspend fun deleteById(id: Int) {
        api.deleteTask(id)
    }

    suspend fun reopen(task: Task) = api.reopenTask(task.id)

    suspend fun projects(): List<ProjectRef> = api.projects()
}
