/*
 * Wraps the Tasks REST API in suspend functions that serialize typed requests, send them over one
 * shared OkHttp client and decode typed responses. Nearly every method goes through call, which
 * turns a JSON string into a request body, and then send. Send attaches the bearer token from
 * tokenProvider, runs the request on Dispatchers.IO and throws ApiException on any non-2xx status.
 * Several reads come in pairs: a Raw method returns the unparsed body, and a matching decode
 * method parses it with the same json instance. Task mutations answer with a wrapper that
 * decodeTask unpacks, so callers get the updated Task back.
 */
package com.cynoro.tasks.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Path prefix that marks a workspace-uploaded image; imageBytes strips it and fetches the rest
 * from the authenticated images endpoint.
 */
private const val UPLOADED_IMAGE_PREFIX = "/workspace/uploads/images/"

/**
 * Turns any [Throwable] into a short, human-readable message.
 * Falls back to a generic message when none is available.
 */
fun Throwable.friendlyMessage(): String = when (this) {
    is ApiException -> message ?: "Something went wrong."
    is IOException -> "You're offline. Check your connection and try again."
    else -> message ?: "Something went wrong."
}

/** Thin OkHttp + kotlinx.serialization client for the Tasks REST API. */
class ApiClient(private val baseUrl: String, private val tokenProvider: suspend () -> String?) {

    /**
     * One configuration for every encode and decode in this class.
     */
    val json = Json {
        // Extra fields sent by the server don't break decoding into the data classes.
        ignoreUnknownKeys = true
        // Null properties are left out of encoded bodies instead of being sent as JSON null, and
        // absent nullable fields decode as null.
        explicitNulls = false
        // Properties still equal to their default are not encoded, so request bodies carry only
        // values set away from the defaults.
        encodeDefaults = false
    }

    /**
     * One client serves all requests: it allows 15 s to connect and 30 s to wait for data on a
     * read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Content type for every string body passed through call.
     */
    private val jsonType = "application/json".toMediaType()

    // ── Authentication ───────────────────────────────────────────────────

    suspend fun issueToken(username: String, password: String, deviceName: String): TokenResponse {
        val body = json.encodeToString(TokenRequest.serializer(), TokenRequest(username, password, deviceName))
        // Sent unauthenticated because no token exists yet; with authenticated left true, send
        // would throw 401 before any network call when tokenProvider returns null.
        val raw = call("POST", "auth/token/", body, authenticated = false)
        return json.decodeFromString(TokenResponse.serializer(), raw)
    }

    /**
     * Any success body is ignored; a failure status still throws ApiException from send.
     */
    suspend fun revokeToken() { call("DELETE", "auth/token/revoke/") }

    // ── Tasks ────────────────────────────────────────────────────────────

    /** Raw tasks list body; decode with [decodeTasks]. */
    suspend fun tasksRaw(view: TaskView): String = call("GET", "tasks/?view=${view.apiName}")

    /**
     * Parses a body returned by tasksRaw; keeping this separate from the fetch lets a raw body be
     * held as a string and decoded later with the same settings.
     */
    fun decodeTasks(body: String): TaskListResponse =
        json.decodeFromString(TaskListResponse.serializer(), body)

    /**
     * Typed create; the raw-field overload below posts to the same endpoint.
     */
    suspend fun createTask(input: TaskInput): Task {
        val body = json.encodeToString(TaskInput.serializer(), input)
        return decodeTask(call("POST", "tasks/", body))
    }

    suspend fun task(id: Int): Task = decodeTask(call("GET", "tasks/$id/"))

    /**
     * The body is {"remind_at": remindAt}; remindAt goes out as a plain string, in whatever format
     * the caller passes.
     */
    suspend fun addReminder(id: Int, remindAt: String): Task =
        decodeTask(call("POST", "tasks/$id/reminders/", json.encodeToString(JsonObject.serializer(), jsonObjectOf("remind_at" to remindAt))))

    /**
     * Reminder removal answers with the updated task, decoded like the other mutations.
     */
    suspend fun deleteReminder(id: Int, reminderId: Int): Task =
        decodeTask(call("DELETE", "tasks/$id/reminders/$reminderId/"))

    /**
     * The comment text goes out as {"body": body}; like reminders, the reply is the updated task.
     */
    suspend fun addComment(id: Int, body: String): Task =
        decodeTask(call("POST", "tasks/$id/comments/", json.encodeToString(JsonObject.serializer(), jsonObjectOf("body" to body))))

    suspend fun deleteComment(id: Int, commentId: Int): Task =
        decodeTask(call("DELETE", "tasks/$id/comments/$commentId/"))

    /** Sends a multipart file upload; task comes back like every other mutation. */
    suspend fun uploadAttachment(id: Int, fileName: String, mimeType: String, bytes: ByteArray): Task {
        // A multipart form with one part named file, typed by mimeType; it skips call because the
        // body isn't JSON.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType()))
            .build()
        // Goes straight to send, which still adds the Authorization header and the error handling.
        return decodeTask(send("POST", "tasks/$id/attachments/", body))
    }

    suspend fun deleteAttachment(id: Int, attachmentId: Int): Task =
        decodeTask(call("DELETE", "tasks/$id/attachments/$attachmentId/"))

    /**
     * Mutation endpoints wrap the task in TaskResponse; this unwraps it so each caller returns a
     * bare Task.
     */
    private fun decodeTask(body: String): Task =
        json.decodeFromString(TaskResponse.serializer(), body).task

    /**
     * Builds a flat object of string values. For example, jsonObjectOf("name" to "Inbox") gives
     * {"name":"Inbox"}, and a repeated key keeps its last value.
     */
    private fun jsonObjectOf(vararg pairs: Pair<String, String>): JsonObject =
        JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })

    /** Creates a task from raw JSON fields. */
    suspend fun createTask(fields: JsonObject): Task {
        // Fields are sent exactly as given, unlike the TaskInput overload, where the json settings
        // drop defaults and nulls.
        val body = json.encodeToString(JsonObject.serializer(), fields)
        return decodeTask(call("POST", "tasks/", body))
    }

    /** Partial update from raw JSON fields. */
    suspend fun updateTask(id: Int, fields: JsonObject): Task {
        // PATCH carries only the keys present in fields.
        val body = json.encodeToString(JsonObject.serializer(), fields)
        return decodeTask(call("PATCH", "tasks/$id/", body))
    }

    suspend fun deleteTask(id: Int) { call("DELETE", "tasks/$id/") }

    suspend fun completeTask(id: Int): CompleteResponse {
        // OkHttp requires a body for POST, so an empty JSON object is sent; the reply is a
        // CompleteResponse rather than the usual task wrapper.
        val raw = call("POST", "tasks/$id/complete/", "{}")
        return json.decodeFromString(CompleteResponse.serializer(), raw)
    }

    suspend fun reopenTask(id: Int): Task {
        // Sends the same empty-object POST as completeTask, but the reply is the task wrapper.
        return decodeTask(call("POST", "tasks/$id/reopen/", "{}"))
    }

    suspend fun setChecklistItem(id: Int, index: Int, checked: Boolean): Task {
        // Toggles one checklist entry by its index; the body is a ChecklistToggle of index and
        // checked.
        val body = json.encodeToString(ChecklistToggle.serializer(), ChecklistToggle(index, checked))
        return decodeTask(call("POST", "tasks/$id/checklist/", body))
    }

    // ── Projects + profile ───────────────────────────────────────────────

    suspend fun projects(): List<ProjectRef> =
        json.decodeFromString(ProjectsResponse.serializer(),
            call("GET", "projects/")).projects

    suspend fun profile(): ProfileResponse =
        json.decodeFromString(ProfileResponse.serializer(), call("GET", "profile/"))

    // ── Workspace: pages ─────────────────────────────────────────────────

    /** Raw page index body. */
    suspend fun workspacePagesRaw(): String = call("GET", "workspace/pages/")

    /**
     * Shared by the page index, search and trash, which all answer in the PageListResponse shape.
     */
    fun decodePages(body: String): List<PageSummary> =
        json.decodeFromString(PageListResponse.serializer(), body).pages

    /** Searches workspace pages (?q=). */
    suspend fun searchPages(query: String): List<PageSummary> {
        // URLEncoder form-encodes, so "a b&c" becomes a+b%26c and stays a single q parameter.
        val encoded = URLEncoder.encode(query, "UTF-8")
        return decodePages(call("GET", "workspace/pages/?q=$encoded"))
    }

    /** Raw single-page body. */
    suspend fun workspacePageRaw(id: Int): String = call("GET", "workspace/pages/$id/")

    /**
     * Unwraps the single page from PageResponse for page fetches, creates, saves and restores.
     */
    fun decodePage(body: String): WorkspacePage =
        json.decodeFromString(PageResponse.serializer(), body).page

    suspend fun createPage(title: String, parentId: Int?): WorkspacePage {
        val body = json.encodeToString(PageCreate.serializer(), PageCreate(title, parentId))
        return decodePage(call("POST", "workspace/pages/", body))
    }

    /**
     * With encodeDefaults off, only PageSave properties that differ from their defaults reach the
     * server.
     */
    suspend fun savePage(id: Int, save: PageSave): WorkspacePage {
        val body = json.encodeToString(PageSave.serializer(), save)
        return decodePage(call("PATCH", "workspace/pages/$id/", body))
    }

    suspend fun trashPage(id: Int) { call("DELETE", "workspace/pages/$id/") }

    /**
     * Returns null instead of throwing when the body isn't a PageConflict, so it can be tried on
     * any error body.
     */
    fun decodeConflict(body: String): PageConflict? =
        runCatching { json.decodeFromString(PageConflict.serializer(), body) }.getOrNull()

    // Page favorite and move actions.
    suspend fun setFavorite(id: Int, favorite: Boolean) {
        // The response body is ignored; only a failure status surfaces, as ApiException.
        call("POST", "workspace/pages/$id/favorite/",
            json.encodeToString(FavoriteRequest.serializer(), FavoriteRequest(favorite)))
    }

    suspend fun movePage(id: Int, parentId: Int?) {
        call("POST", "workspace/pages/$id/move/",
            json.encodeToString(MoveRequest.serializer(), MoveRequest(parentId)))
    }

    suspend fun trashedPages(): List<PageSummary> =
        decodePages(call("GET", "workspace/trash/"))

    /**
     * Sends a POST with an empty JSON object, since OkHttp needs a body, and returns the restored
     * page.
     */
    suspend fun restorePage(id: Int): WorkspacePage =
        decodePage(call("POST", "workspace/trash/$id/restore/", "{}"))

    // ── Workspace: Databases ──────────────────────────────────────────────

    /** Raw database index body. */
    suspend fun databasesRaw(): String = call("GET", "workspace/databases/")

    fun decodeDatabases(body: String): List<DatabaseSummary> =
        json.decodeFromString(DatabaseListResponse.serializer(), body).databases

    /** Raw database body, optionally for one view. */
    suspend fun databaseRaw(id: Int, viewId: Int?): String =
        call("GET", "workspace/databases/$id/${if (viewId != null) "?view=$viewId" else ""}")

    /**
     * Unwraps DatabaseResponse; createDatabase reuses it, so both return a DatabaseDetail.
     */
    fun decodeDatabase(body: String): DatabaseDetail =
        json.decodeFromString(DatabaseResponse.serializer(), body).database

    suspend fun createDatabase(name: String): DatabaseDetail =
        decodeDatabase(call("POST", "workspace/databases/", json.encodeToString(JsonObject.serializer(), jsonObjectOf("name" to name))))

    /**
     * Rows are addressed under their database, so both ids are needed.
     */
    suspend fun recordRaw(databaseId: Int, id: Int): String =
        call("GET", "workspace/databases/$databaseId/rows/$id/")

    fun decodeRecord(body: String): RecordDetail =
        json.decodeFromString(RecordResponse.serializer(), body).record

    /**
     * values holds already-built JSON elements per key, wrapped in RecordCreate before encoding.
     */
    suspend fun createRecord(databaseId: Int, values: Map<String, JsonElement>): RecordDetail {
        val body = json.encodeToString(RecordCreate.serializer(), RecordCreate(values))
        return decodeRecord(call("POST", "workspace/databases/$databaseId/rows/", body))
    }

    /**
     * As with savePage, only RecordSave properties that differ from their defaults are encoded.
     */
    suspend fun saveRecord(databaseId: Int, id: Int, save: RecordSave): RecordDetail {
        val body = json.encodeToString(RecordSave.serializer(), save)
        return decodeRecord(call("PATCH", "workspace/databases/$databaseId/rows/$id/", body))
    }

    suspend fun deleteRecord(databaseId: Int, id: Int) {
        call("DELETE", "workspace/databases/$databaseId/rows/$id/")
    }

    /**
     * Returns null for any body that doesn't parse as RecordConflict, mirroring decodeConflict.
     */
    fun decodeRecordConflict(body: String): RecordConflict? =
        runCatching { json.decodeFromString(RecordConflict.serializer(), body) }.getOrNull()

    // ── Workspace: images ────────────────────────────────────────────────

    suspend fun uploadImage(fileName: String, mimeType: String, bytes: ByteArray): String {
        // Same multipart shape as attachments, but the part is named image.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", fileName, bytes.toRequestBody(mimeType.toMediaType()))
            .build()
        // Sent through send so auth and error handling apply; the reply carries the URL of the
        // stored image.
        val raw = send("POST", "workspace/images/", body)
        return json.decodeFromString(ImageUploadResponse.serializer(), raw).url
    }

    /**
     * Fetches image bytes. Workspace uploads are fetched through the
     * authenticated image endpoint; other URLs are fetched without auth.
     */
    suspend fun imageBytes(url: String): ByteArray {
        // Only URLs starting with the workspace upload prefix count as uploads.
        val needsAuth = url.startsWith(UPLOADED_IMAGE_PREFIX)
        // Only uploads need a token; a missing one throws 401 before any request, as in send.
        val token = if (needsAuth) tokenProvider() ?: throw ApiException(401, "Sign in to continue.") else null
        // For example, "/workspace/uploads/images/a.png" becomes baseUrl +
        // "workspace/images/a.png"; any other url is requested unchanged and without auth.
        val endpoint = if (needsAuth) baseUrl + "workspace/images/" + url.removePrefix(UPLOADED_IMAGE_PREFIX) else url
        val request = Request.Builder().url(endpoint).apply {
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        // The blocking execute runs on the IO dispatcher rather than the caller's thread.
        return withContext(Dispatchers.IO) {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw ApiException(response.code, "Couldn't load that image.")
                // A success without a body yields an empty array rather than an error.
                response.body?.bytes() ?: ByteArray(0)
            }
        }
    }

    // ── Transport ────────────────────────────────────────────────────────

    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        authenticated: Boolean = true,
    ): String = send(method, path, body?.toRequestBody(jsonType), authenticated)

    /**
     * Shared transport: call wraps JSON strings before reaching here, while uploads pass multipart
     * bodies directly. Paths carry no leading slash, so baseUrl must end with one for the
     * concatenation to form a valid URL.
     */
    private suspend fun send(
        method: String,
        path: String,
        requestBody: RequestBody?,
        authenticated: Boolean = true,
    ): String {
        // The token is read on every request, so a newly issued or cleared token takes effect on
        // the next call.
        val token = if (authenticated) tokenProvider() ?: throw ApiException(401, "Sign in to continue.") else null

        // Accept is always JSON; Authorization is added only when a token was fetched.
        val request = Request.Builder()
            .url(baseUrl + path)
            .header("Accept", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, requestBody)
            .build()

        // execute blocks, so it runs on the IO dispatcher; use closes the response on every path,
        // including the throw.
        return withContext(Dispatchers.IO) {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // use is inline, so this returns the body from withContext directly; a missing
                // body becomes an empty string.
                if (response.isSuccessful) return@withContext raw
                // Prefers the server's error text. If the body isn't an ApiError, such as an HTML
                // page, a 502 gives "The server returned 502."
                val message = runCatching { json.decodeFromString(ApiError.serializer(), raw).error }
                    .getOrDefault("The server returned ${response.code}.")
                // The raw body travels with the exception, so callers can still parse it, for
                // example with decodeConflict.
                throw ApiException(response.code, message, raw)
            }
        }
    }

}
