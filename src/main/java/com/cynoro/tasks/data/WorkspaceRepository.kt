package com.cynoro.tasks.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

// Workspace pages, databases and records. Reads keep the last good response on disk
// and fall back to it when offline; writes go straight to the API.
class WorkspaceRepository(
    private val context: Context,
    private val api: ApiClient,
) {

    private val cacheDir = File(context.filesDir, "workspace-cache")
    /**
     * Capacity is in bytes, an eighth of the heap, and it matches sizeOf returning byteCount.
     */
    private val images = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // ---- Pages ----

    suspend fun pages() = cached("pages.json", { api.workspacePagesRaw() }, api::decodePages)

    suspend fun page(id: Int) = cached(
        "page-$id.json",
        { api.workspacePageRaw(id) },
        api::decodePage,
    )

    suspend fun search(query: String): List<PageSummary> = api.searchPages(query)
    suspend fun create(title: String, parentId: Int?): WorkspacePage = api.createPage(title, parentId)
    suspend fun trash(id: Int) {
        api.trashPage(id)
        // Drop the trashed page's cached body.
        withContext(Dispatchers.IO) { File(cacheDir, "page-$id.json").delete() }
    }

    suspend fun trashed(): List<PageSummary> = api.trashedPages()
    suspend fun restore(id: Int): WorkspacePage = api.restorePage(id)
    suspend fun setFavorite(id: Int, favorite: Boolean) {
        api.setFavorite(id, favorite)
    }

    suspend fun move(id: Int, parentId: Int?) {
        api.movePage(id, parentId)
    }

    /** Saves the page; a 409 from the server becomes a [SaveResult.Conflict]. */
    suspend fun save(id: Int, revisionToken: String, title: String, blocks: List<ApiBlock>): SaveResult {
        return try {
            SaveResult.Saved(api.savePage(id, PageSave(revisionToken, title, blocks)))
        } catch (error: ApiException) {
            if (error.status != 409) throw error
            // Any status other than 409 is rethrown. The conflict holds null when the body doesn't
            // decode into a page.
            SaveResult.Conflict(api.decodeConflict(error.body)?.page)
        }
    }

    // ---- Databases ----

    suspend fun databases() = cached("databases.json", { api.databasesRaw() }, api::decodeDatabases)

    suspend fun database(id: Int, viewId: Int?) = cached(
        "database-$id-${viewId ?: "all"}.json",
        { api.databaseRaw(id, viewId) },
        api::decodeDatabase,
    )

    suspend fun createDatabase(name: String): DatabaseDetail = api.createDatabase(name)

    // ---- Records ----

    suspend fun record(databaseId: Int, id: Int) = cached(
        "record-$databaseId-$id.json",
        { api.recordRaw(databaseId, id) },
        api::decodeRecord,
    )

    /** Create a record, with the title in the title column when both are given. */
    suspend fun createRecord(databaseId: Int, title: String, titleColumn: String): RecordDetail {
        // With no title column or a blank title, the record is created with no cells.
        val cells = if (titleColumn.isNotEmpty() && title.isNotBlank()) {
            mapOf(titleColumn to JsonPrimitive(title))
        } else emptyMap()
        return api.createRecord(databaseId, cells)
    }

    suspend fun deleteRecord(databaseId: Int, id: Int) {
        api.deleteRecord(databaseId, id)
        withContext(Dispatchers.IO) { File(cacheDir, "record-$databaseId-$id.json").delete() }
    }

    /** Saves the record; a 409 from the server becomes a [RecordSaveResult.Conflict]. */
    suspend fun saveRecord(databaseId: Int, id: Int, save: RecordSave): RecordSaveResult {
        return try {
            RecordSaveResult.Saved(api.saveRecord(databaseId, id, save))
        } catch (error: ApiException) {
            if (error.status != 409) throw error
            // Any status other than 409 is rethrown. The conflict holds null when the body doesn't
            // decode into a record.
            RecordSaveResult.Conflict(api.decodeRecordConflict(error.body)?.record)
        }
    }

    // ---- Images ----

    /**
     * Uploads a picked image. Types in [UPLOADABLE] within [MAX_UPLOAD_BYTES] go up
     * untouched; anything else is decoded and re-encoded as a JPEG scaled down towards
     * [MAX_UPLOAD_WIDTH]. A file that can't be opened or decoded raises an
     * [IllegalStateException] whose message tells the user why.
     */
    suspend fun uploadImage(uri: Uri): String {
        val resolver = context.contentResolver
        val (name, mime, bytes) = withContext(Dispatchers.IO) {
            val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: "image"
            val type = resolver.getType(uri) ?: "application/octet-stream"
            val data = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalStateException("That file couldn't be opened.")
            Triple(displayName, type, data)
        }
        // Both the type and the size must pass. An allowed type over 10 MiB is still re-encoded.
        val uploadAsIs = mime in UPLOADABLE && bytes.size <= MAX_UPLOAD_BYTES
        if (uploadAsIs) return api.uploadImage(name, mime, bytes)

        val jpeg = withContext(Dispatchers.Default) {
            val bitmap = decode(bytes, MAX_UPLOAD_WIDTH)
                ?: throw IllegalStateException("That file isn't a picture the app can read.")
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                stream.toByteArray()
            }
        }
        // "photo.png" becomes "photo.jpg". A name with no dot keeps its full text, so "image"
        // becomes "image.jpg".
        return api.uploadImage(name.substringBeforeLast('.') + ".jpg", "image/jpeg", jpeg)
    }

    /** Cached bitmaps answer at once; misses are fetched and decoded off the main thread. */
    suspend fun image(url: String, maxWidth: Int): Bitmap? {
        // Entries are keyed by url alone, so a later call with another maxWidth gets whichever
        // size was cached first.
        images.get(url)?.let { return it }
        val bytes = api.imageBytes(url)
        val bitmap = withContext(Dispatchers.Default) { decode(bytes, maxWidth) }
        // Failed decodes aren't cached, so the next call fetches again.
        if (bitmap != null) images.put(url, bitmap)
        return bitmap
    }

    suspend fun clear() {
        images.evictAll()
        withContext(Dispatchers.IO) { cacheDir.deleteRecursively() }
    }

    // ---- Network-first read with offline fallback to the cached body ----

    private suspend fun <T> cached(
        file: String,
        fetch: suspend () -> String,
        decode: (String) -> T,
    ): Cached<T> {
        val store = File(cacheDir, file)
        return try {
            val body = fetch()
            // Decoding before writing means a body that fails to parse never replaces the last
            // good copy on disk.
            val value = decode(body)
            withContext(Dispatchers.IO) {
                cacheDir.mkdirs()
                store.writeText(body)
            }
            Cached(value, fromCache = false)
        } catch (error: IOException) {
            // Offline: serve the last good body, flagged as from the cache.
            val body = withContext(Dispatchers.IO) {
                store.takeIf { it.exists() }?.readText()
            } ?: throw error
            Cached(decode(body), fromCache = true)
        }
    }

    // Decodes with the largest power-of-two sample size that keeps the width at or above maxWidth.
    private fun decode(bytes: ByteArray, maxWidth: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Example: outWidth 6000 and maxWidth 2560 gives sample 2 (6000/2 = 3000 ≥ 2560, 6000/4 =
        // 1500 < 2560), so the bitmap decodes 3000 wide. If the bounds pass fails, outWidth stays
        // negative, sample stays 1 and the second decode returns null.
        while (bounds.outWidth / (sample * 2) >= maxWidth) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    private companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        const val MAX_UPLOAD_BYTES = 10 * 1024 * 1024
        const val MAX_UPLOAD_WIDTH = 2560
        val UPLOADABLE = setOf("image/png", "image/jpeg", "image/gif", "image/webp")
    }
}
