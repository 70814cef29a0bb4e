/*
 * Runs a local HTTP server that acts as a model host, serving a fixed random body under
 * /acme/tiny-GGUF/resolve/rev1/ and answering Range requests with 206 and Content-Range.
 * LlmDownloader reaches it through LlmModel.baseUrl and must resume from a leftover .part file,
 * report progress up to the full size, and refuse a checksum mismatch, a size mismatch or a
 * missing file without leaving files behind. Files go under AppDirs.files, set through
 * tordetia.home, and are deleted in finally.
 */
package com.tordetia.app.llm

import com.sun.net.httpserver.HttpServer
import com.tordetia.app.platform.AppDirs
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LlmDownloaderTest {
    /**
     * Random(7) is seeded, so SHA below recomputes the digest of exactly these bytes.
     */
    private val body = Random(7).nextBytes(300_000)
    /**
     * Each request's Range header, or null, is recorded in order so the test can check the last
     * one.
     */
    private val ranges = mutableListOf<String?>()

    /**
     * The defaults pin the true size and SHA-256, and the tests override one of them to force a
     * mismatch.
     */
    private fun model(base: String, file: String, size: Long = body.size.toLong(), sha: String? = SHA) = LlmModel(
        id = "test-$file", name = "Tiny", repo = "acme/tiny-GGUF", file = file, sizeBytes = size,
        minRamMb = 1, gated = false, contextWindow = 512, revision = "rev1", sha256 = sha, baseUrl = base,
    )

    @Test
    fun downloadsResumesAndRefusesWrongFiles() = runBlocking {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-llm-dl").toString())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            if (!ex.requestURI.path.startsWith("/acme/tiny-GGUF/resolve/rev1/")) {
                ex.sendResponseHeaders(404, -1)
            } else {
                // The start offset comes from a "bytes=N-" header, and a missing or unparseable
                // header serves the whole body from 0.
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                // A resumed request gets 206 with the rest of the body, for example 200,000 bytes
                // from offset 100,000.
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                ex.responseBody.write(body, from, body.size - from)
            }
            ex.close()
        }
        server.start()
        val dir = File(AppDirs.files, LlmDownloader.LLM_DIR).apply { mkdirs() }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val downloader = LlmDownloader()

            // A .part left by an earlier attempt is resumed with a Range request.
            File(dir, "resume.gguf.part").writeBytes(body.copyOf(100_000))
            var last = 0L
            val out = downloader.download(model(base, "resume.gguf")) { done, _ -> last = done }
            // The resume asks only for the bytes from 100,000 on.
            assertEquals("bytes=100000-", ranges.last())
            assertContentEquals(body, out.readBytes())
            assertEquals(body.size.toLong(), last)
            // The finished file replaces the .part file.
            assertFalse(File(dir, "resume.gguf.part").exists())

            // A checksum or size that doesn't match the pinned one is refused and nothing is kept.
            val wrongSha = runCatching { downloader.download(model(base, "sha.gguf", sha = "00".repeat(32))) {_, _ -> } }
            assertTrue(wrongSha.exceptionOrNull()!!.message!!.contains("didn't match its published fingerprint"))
            val wrongSize = runCatching { downloader.download(model(base, "size.gguf", size = body.size + 10L)) { _, _ -> } }
            assertTrue(wrongSize.exceptionOrNull()!!.message!!.contains("downloaded incompletely"))
            // Neither failed download leaves a final file or a .part file behind.
            assertTrue(dir.listFiles()!!.none { it.name.startsWith("sha.") || it.name.startsWith("size.") })

            // The /gone prefix puts the path outside the served one, so the server answers 404.
            val missing = runCatching { downloader.download(model("$base/gone", "missing.gguf")) { _, _ -> } }
            assertTrue(missing.exceptionOrNull()!!.message!!.contains("missing from its host"))
        } finally {
            server.stop(0)
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    private companion object {
        /**
         * Rebuilds the body from the same seed instead of reading the body field, because
         * companion values exist before any instance does.
         */
        val SHA: String = java.security.MessageDigest.getInstance("SHA-256")
            .digest(Random(7).nextBytes(300_000)).joinToString("") { "%02x".format(it) }
    }
}
