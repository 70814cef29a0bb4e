/*
 * Runs a local HTTP server that serves fixed JSON feeds by path and points UpdateChecker at each
 * one. Only the feed with a higher version and an https download link yields a release; the same
 * version, an http link and a server error all give null. The dismissed version is kept in the
 * update preference store and read back through a flow.
 */
package com.tordetia.app.data.update

import com.sun.net.httpserver.HttpServer
import com.tordetia.app.platform.PreferenceStores
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class UpdateCheckerTest {
    private val feeds = mapOf(
        "/newer" to """{"version":"1.10.0","url":"https://example.test/t.msi","notes":"Faster","extra":1}""",
        "/same" to """{"version":"1.0.0","url":"https://example.test/t.msi"}""",
        "/insecure" to """{"version":"9.0.0","url":"http://example.test/t.msi"}""",
    )

    @Test
    fun offersOnlyStrictlyNewerHttpsReleasesAndRemembersDismissal() = runBlocking {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-upd").toString())
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = feeds[ex.requestURI.path]?.encodeToByteArray()
            // Unknown paths such as /broken get a 500, and -1 tells HttpExchange that no body
            // follows.
            ex.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val store = PreferenceStores.get("tordetia_updates")
            val checker = UpdateChecker(store, "$base/newer")
            val release = checker.check()
            assertEquals("1.10.0", release?.version)
            // check also publishes the release through available, including its notes, while the
            // extra feed field is ignored.
            assertEquals("Faster", checker.available.value?.notes)
            for (path in listOf("/same", "/insecure", "/broken")) {
                assertNull(UpdateChecker(store, base + path).check(), path)
            }
            checker.dismiss("1.10.0")
            assertEquals("1.10.0", checker.dismissedVersion.first())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
