// Stand-in for the Tasks app's API server (stub server): HTTP plumbing, routes, multipart parsing and main.
package com.cynoro.tasks.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

/** Request plumbing: a routed call (path arguments, query, token, lazy body), a reply, a multipart part. */
internal class Call(
    val args: List<String>,
    val query: Map<String, String>,
    val token: String?,
    val rowLimit: Int,
    private val contentType: String?,
    private val raw: ByteArray,
) {
    val id get() = args[0].toInt()
    val sub get() = args[1].toInt()

    val body: JsonObject by lazy {
        if (raw.isEmpty()) return@lazy EMPTY
        val parsed = runCatching { Json.parseToJsonElement(raw.decodeToString()) }.getOrElse { fail(400, "The body isn't valid JSON.") }
        parsed as? JsonObject ?: fail(400, "The body must be a JSON object.")
    }

    val parts: List<Part> by lazy { multipart(contentType, raw) }
}

internal class Part(val name: String, val fileName: String?, val type: String, val bytes: ByteArray)

internal class Reply(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().encodeToByteArray())
}

/** Endpoints as "METHOD path" (`#` a number, `*` one segment); a JSON result is sent as 200, anything else as 204. */
private class Route(spec: String, val auth: Boolean = true, val run: Store.(Call) -> Any?) {
    val method = spec.substringBefore(' ')
    val path = Regex(spec.substringAfter(' ').replace("#", "(\\d{1,9})").replace("*", "([^/]+)"))
}

private fun Store.file(key: String) =
    files[key]?.takeIf { it.owner == user }?.let { Reply(200, it.bytes, it.type) } ?: fail(404, "That file doesn't exist.")

private val ROUTES = listOf(
    Route("POST auth/token", auth = false) { signIn(it.body) },
    Route("DELETE auth/token/revoke") { tokens.remove(it.token) },
    Route("GET profile") { profileReply() },
    Route("GET projects") { projectsReply() },
    Route("GET tasks") { listTasks(it.query["view"] ?: "all") },
    Route("POST tasks") { createTask(it.body) },
    Route("GET tasks/#") { taskReply(it.id) },
    Route("PATCH tasks/#") { updateTask(it.id, it.body) },
    Route("DELETE tasks/#") { deleteTask(it.id) },
    Route("POST tasks/#/complete") { complete(it.id) },
    Route("POST tasks/#/reopen") { reopen(it.id) },
    Route("POST tasks/#/checklist") { setChecklist(it.id, it.body) },
    Route("POST tasks/#/reminders") { addReminder(it.id, it.body) },
    Route("DELETE tasks/#/reminders/#") { removeItem(it.id, "reminders", it.sub) },
    Route("POST tasks/#/comments") { addComment(it.id, it.body) },
    Route("DELETE tasks/#/comments/#") { removeItem(it.id, "comments", it.sub) },
    Route("POST tasks/#/attachments") { addAttachment(it.id, it.parts) },
    Route("DELETE tasks/#/attachments/#") { removeItem(it.id, "attachments", it.sub) },
    Route("GET attachments/#/*") { file("att/${it.id}") },
    Route("GET workspace/pages") { listPages(it.query["q"]) },
    Route("POST workspace/pages") { createPage(it.body) },
    Route("GET workspace/pages/#") { pageReply(it.id) },
    Route("PATCH workspace/pages/#") { savePage(it.id, it.body) },
    Route("DELETE workspace/pages/#") { trashPage(it.id) },
    Route("POST workspace/pages/#/favorite") { setFavorite(it.id, it.body) },
    Route("POST workspace/pages/#/move") { movePage(it.id, it.body) },
    Route("GET workspace/trash") { trashList() },
    Route("POST workspace/trash/#/restore") { restorePage(it.id) },
    Route("GET workspace/databases") { listDatabases() },
    Route("POST workspace/databases") { createDatabase(it.body, it.rowLimit) },
    Route("GET workspace/databases/#") {
        databaseReply(it.id, it.query["view"]?.let { v -> v.toIntOrNull() ?: fail(400, "view must be a number.") }, it.rowLimit)
    },
    Route("POST workspace/databases/#/rows") { createRow(it.id, it.body) },
    Route("GET workspace/databases/#/rows/#") { recordReply(it.id, it.sub) },
    Route("PATCH workspace/databases/#/rows/#") { saveRow(it.id, it.sub, it.body) },
    Route("DELETE workspace/databases/#/rows/#") { deleteRow(it.id, it.sub) },
    Route("POST workspace/images") { uploadImage(it.parts) },
    Route("GET workspace/images/*") { file("img/${it.args[0]}") },
)

/** Stand-in for the app's REST API on 127.0.0.1 at /api/v1/; [rowLimit] caps database rows (lower it to test truncation). */
class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, private val seed: JsonObject) {
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    @Volatile var rowLimit = 50
    private val lock = Any()
    private var store = Store(seed)

    /** Test hooks: reset to the seed (dropping every token), stop, and read what reached the server. */
    /** While true every request is dropped unanswered, as when the server can't be reached. */
    @Volatile var offline = false

    fun reset() = synchronized(lock) {
        store = Store(seed)
        offline = false
        rowLimit = 50
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    fun task(id: Int): JsonObject? = synchronized(lock) { store.tasks[id] }

    fun page(id: Int): JsonObject? = synchronized(lock) { store.pages[id] }

    fun record(databaseId: Int, id: Int): JsonObject? =
        synchronized(lock) { store.rows[id]?.takeIf { it.int("database_id") == databaseId } }

    fun liveTokens(): Int = synchronized(lock) { store.tokens.size }

    /** Routes one exchange; the store is only touched under [lock]. */
    private fun handle(exchange: HttpExchange) {
        if (offline) return exchange.close()
        val reply = try {
            val uri = exchange.requestURI
            val path = uri.path.removePrefix("/api/v1").trim('/')
            val route = ROUTES.firstOrNull { it.method == exchange.requestMethod && it.path.matches(path) }
                ?: fail(404, "Not found: ${exchange.requestMethod} ${uri.path}")
            fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val headers = exchange.requestHeaders
            val token = headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
            val args = route.path.matchEntire(path)!!.groupValues.drop(1)
            val call = Call(args, query, token, rowLimit, headers.getFirst("Content-Type"), exchange.requestBody.readBytes())
            synchronized(lock) {
                store.user = if (route.auth) token?.let(store.tokens::get) ?: fail(401, "Sign in to continue.") else 0
                when (val result = route.run(store, call)) {
                    is Reply -> result
                    is JsonElement -> Reply(200, result)
                    else -> Reply(204)
                }
            }
        } catch (e: Fail) {
            Reply(e.status, JsonObject(mapOf("error" to JsonPrimitive(e.message)) + e.extra))
        } catch (e: Exception) {
            Reply(500, obj("error" to "The stub server failed: $e"))
        }
        try {
            if (reply.status != 204) exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
        } finally {
            exchange.close()
        }
    }

    companion object {
        /** Loads /seed.json from the class path and listens on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): StubServer {
            val text = StubServer::class.java.getResourceAsStream("/seed.json")?.use { it.readBytes().decodeToString() }
                ?: error("seed.json is missing from the class path")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val server = StubServer(http, pool, Json.parseToJsonElement(text).jsonObject)
            http.createContext("/api/v1/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }
}

/** Splits a multipart/form-data body; ISO-8859-1 maps each byte to one char and back. */
internal fun multipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.takeIf { it.startsWith("multipart/form-data", ignoreCase = true) }
        ?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')?.ifEmpty { null }
        ?: fail(400, "Expected a multipart/form-data body.")
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.map { chunk ->
        if ("\r\n\r\n" !in chunk) fail(400, "Malformed multipart body.")
        val head = String(chunk.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        val headers = head.trim().lines().associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }
        val disposition = headers["content-disposition"].orEmpty()
        fun param(key: String) = Regex(""";\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)?.replace("%22", "\"")
        val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        Part(param("name").orEmpty(), param("filename"), headers["content-type"] ?: "application/octet-stream", data)
    }
}

/** Starts the stub on args[0] (default 8080), prints its base URL and blocks. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(server.baseUrl)
    Thread.currentThread().join()
}
