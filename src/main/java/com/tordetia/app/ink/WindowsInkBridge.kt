package com.tordetia.app.ink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Bridge to the bundled `inkrecognize.exe` handwriting sidecar. Recognition runs out of process:
 * the JVM writes a JSON request to the sidecar's stdin and reads a JSON response from its stdout.
 *
 * The sidecar ships as a classpath resource ([RESOURCE_PATH]) and is extracted to tmpdir on first
 * use. When it is absent, [isAvailable] is false.
 */
internal object WindowsInkBridge {

    private const val RESOURCE_PATH = "/inkrecognize/inkrecognize.exe"
    private const val TIMEOUT_MS = 20_000L
    /**
     * Extra response fields from the sidecar are ignored instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var cachedExe: File? = null
    @Volatile
    private var exeProbed = false

    /** True on Windows when the bundled sidecar is present and can be extracted to tmpdir. */
    val isAvailable: Boolean
        get() {
            // Checked first so non-Windows hosts never extract the sidecar.
            if (!System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)) return false
            return exeFile() != null
        }

    /** Extract the sidecar from the classpath to tmpdir; probed only once per process. */
    @Synchronized
    private fun exeFile(): File? {
        if (exeProbed) return cachedExe
        // Set before extraction so a missing resource or failed write is cached as null and never
        // retried this process.
        exeProbed = true
        cachedExe = runCatching {
            val resource = WindowsInkBridge::class.java.getResourceAsStream(RESOURCE_PATH)
                ?: return@runCatching null
            val bytes = resource.readBytes()
            // Tag the extracted path with the sidecar size and a hash.
            val tag = "${bytes.size}-${bytes.hashCode().toUInt()}"
            val target = File(System.getProperty("java.io.tmpdir"), "tordetia-inkrecognize-$tag.exe")
            // Rewritten only when the file is missing or its bytes differ from the resource.
            if (!target.isFile || !target.readBytes().contentEquals(bytes)) {
                target.writeBytes(bytes)
            }
            target.deleteOnExit()
            target
        }.getOrNull()
        return cachedExe
    }

    /**
     * Recognize [strokes] in [language] with the sidecar. Returns the recognized text, or a
     * failure when the sidecar is missing, times out, exits non-zero or reports an error.
     */
    suspend fun recognize(strokes: List<InkStroke>, language: String): Result<String> =
        withContext(Dispatchers.IO) {
            val exe = exeFile()
                ?: return@withContext Result.failure(IOException("handwriting sidecar missing"))
            val request = json.encodeToString(
                BridgeRequest.serializer(),
                BridgeRequest(
                    strokes = strokes.map { s -> s.points.map { BridgePoint(it.x, it.y, it.t) } },
                    language = language,
                ),
            )
            runCatching {
                val process = ProcessBuilder(exe.absolutePath)
                    .redirectErrorStream(false)
                    .start()
                try {
                    // Closing stdin through use signals end of request, so the sidecar reads EOF
                    // before the wait below starts.
                    process.outputStream.bufferedWriter(Charsets.UTF_8).use { w ->
                        w.write(request)
                        w.newLine()
                        w.flush()
                    }
                    if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly()
                        throw TimeoutException("handwriting sidecar timed out")
                    }
                    // exitValue is read only after waitFor confirmed the process ended.
                    if (process.exitValue() != 0) {
                        throw IOException("handwriting sidecar exited ${process.exitValue()}")
                    }
                    // Only the first non-blank stdout line is parsed; empty output gives "", which
                    // fails decoding and becomes a failure.
                    val line = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
                        .lines().firstOrNull { it.isNotBlank() }.orEmpty()
                    val response = json.decodeFromString(BridgeResponse.serializer(), line)
                    // An error string ending in "NoError" counts as success, so only other error
                    // values fail the call.
                    if (response.error != null && !response.error.endsWith("NoError")) {
                        throw IOException(response.error)
                    }
                    response.text.orEmpty()
                } finally {
                    process.inputStream.close()
                    process.errorStream.close()
                    process.destroy()
                }
            }
        }

    /** Digitizer flags reported by the sidecar's `--pen` probe (null off Windows / on error). */
    fun digitizerFlags(): Int? {
        if (!isAvailable) return null
        val exe = exeFile() ?: return null
        return runCatching {
            val process = ProcessBuilder(exe.absolutePath, "--pen").redirectErrorStream(false).start()
            // Closing stdin at once keeps the probe from waiting for a request.
            process.outputStream.close()
            if (!process.waitFor(5_000, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                null
            } else {
                val line = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
                    .lines().firstOrNull { it.isNotBlank() }.orEmpty()
                // Non-numeric or missing text yields null rather than an error.
                json.decodeFromString(BridgeResponse.serializer(), line).text?.trim()?.toIntOrNull()
            }
        }.getOrNull()
    }

    // Request/response JSON exchanged with the sidecar.
    @Serializable private data class BridgePoint(val x: Float, val y: Float, val t: Long)
    @Serializable private data class BridgeRequest(val strokes: List<List<BridgePoint>>, val language: String? = null)
    @Serializable private data class BridgeResponse(val text: String? = null, val error: String? = null)
}
