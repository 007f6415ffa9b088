/*
 * Tests ApiClient's error handling and the repositories' offline cache against FakeApi, a real
 * HTTP server on a loopback port. Each test sets the status and body that every following request
 * gets, makes a call, and may read hits to see whether a request went out. Calling stop makes
 * later connections fail, which the code reports as an IOException meaning offline. @After stops
 * the server after every test.
 */
package com.cynoro.tasks.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A local server whose next answer the test sets; stopping it takes the client offline. */
private class FakeApi {
    /**
     * These fields are read on each request, so a test can change the reply between two calls.
     */
    var status = 200
    var body = ""
    /**
     * Counts the requests that reached the server, which lets a test show that none was sent.
     */
    var hits = 0
    private var stopped = false
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits++
            val bytes = body.toByteArray()
            // The length is the byte count, not the character count, so bodies with characters
            // outside ASCII are framed correctly.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}/"

    fun stop() {
        if (!stopped) server.stop(0)
        stopped = true
    }
}

/** ApiClient's error message and 401 paths. */
class ApiClientTest {
    private val fake = FakeApi()

    @After
    fun stop() = fake.stop()

    /**
     * task(1) is just a call that makes a request. Any failure other than an ApiException fails
     * assertThrows.
     */
    private fun failure(api: ApiClient) = assertThrows(ApiException::class.java) { runBlocking { api.task(1) } }

    @Test
    fun theServersErrorFieldIsTheMessageElseTheStatus() {
        val api = ApiClient(fake.base) { "token" }
        fake.status = 409
        fake.body = """{"error":"Changed elsewhere."}"""
        // The error field of a JSON body becomes the message, while the status and the raw body
        // stay on the exception.
        failure(api).let {
            assertEquals("Changed elsewhere.", it.message)
            assertEquals(409, it.status)
            assertEquals(fake.body, it.body)
        }
        fake.status = 502
        fake.body = "<html>Bad gateway</html>"
        // A body that is not JSON leaves only the status to report.
        assertEquals("The server returned 502.", failure(api).friendlyMessage())
    }

    @Test
    fun noTokenIsA401BeforeAnyRequest() {
        // With no token, the client fails with 401 before opening a connection, so the server
        // counts no hits.
        val error = failure(ApiClient(fake.base) { null })
        assertEquals(401, error.status)
        assertEquals(0, fake.hits)
    }
}

/** The repositories fall back to the last good body when offline, and only then. */
@RunWith(RobolectricTestRunner::class)
class CacheFallbackTest {
    private val fake = FakeApi()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun stop() = fake.stop()

    @Test
    fun workspaceReadsServeTheLastGoodBodyOffline() = runBlocking {
        val workspace = WorkspaceRepository(context, ApiClient(fake.base) { "token" })
        fake.body = """{"pages":[{"id":1,"title":"Home"}]}"""
        // The first good reply comes from the network, and it becomes the cached body.
        assertEquals(false, workspace.pages().fromCache)
        fake.body = "{broken"
        // A broken body while online throws instead of quietly serving the cache, so a bad reply
        // is not hidden.
        assertThrows(SerializationException::class.java) { runBlocking { workspace.pages() } }
        fake.stop()
        // Once the server is down, the same read returns the cached body and marks it fromCache.
        val cached = workspace.pages()
        assertTrue(cached.fromCache)
        assertEquals("Home", cached.value.single().title)
        // The databases read never succeeded, so there is nothing to fall back on and the offline
        // error surfaces.
        val offline = assertThrows(IOException::class.java) { runBlocking { workspace.databases() } }
        assertEquals("You're offline. Check your connection and try again.", offline.friendlyMessage())
    }

    @Test
    fun taskListsServeTheCachedViewOffline() = runBlocking {
        // TaskRepository gets its token from the session store, unlike ApiClient, which takes a
        // supplier.
        context.sessionStore.edit { it[TOKEN] = "token" }
        val repository = TaskRepository(context, fake.base)
        fake.body = """{"view":"today","tasks":[{"id":7,"title":"Run"}],"counts":{"today":1}}"""
        assertEquals(false, repository.tasks(TaskView.TODAY).fromCache)
        fake.stop()
        val cached = repository.tasks(TaskView.TODAY)
        assertTrue(cached.fromCache)
        assertEquals(listOf("Run"), cached.response.tasks.map { it.title })
        // Only the TODAY view was fetched, so the cache is per view and ALL has nothing to fall
        // back on.
        assertThrows(IOException::class.java) { runBlocking { repository.tasks(TaskView.ALL) } }
        // The last expression would otherwise be the exception from assertThrows, and JUnit needs
        // a test method that returns void.
        Unit
    }
}
