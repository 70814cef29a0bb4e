package com.tordetia.app.llm

import com.tordetia.app.platform.AppDirs
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a [LlmModel] to one canonical file: `files/llm/<fileName>`.
 *
 * The file is streamed (never buffered whole) with a sibling `.part` and a
 * HTTP Range resume on retry.
 *
 * - Gated Hugging Face repos answer **401/403** → "accept the model's terms
 *   on Hugging Face, or pick Qwen3".
 * - A `.part` that grew to or past the file size is discarded → fresh download.
 * - The finished file is checked against the model's size and, when pinned,
 *   its SHA-256 before it replaces `files/llm/<fileName>`.
 */
class LlmDownloader {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** @return the downloaded file. Throws a user-readable error. */
    suspend fun download(
        model: LlmModel,
        onProgress: suspend (done: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(AppDirs.files, LLM_DIR).apply { mkdirs() }
        val out = File(dir, model.fileName)
        // A file of exactly the pinned size is reused as is, without rehashing.
        if (out.isFile && out.length() == model.sizeBytes) return@withContext out

        val expectedSha = model.sha256
        val part = File(dir, model.fileName + ".part")
        val existing = if (part.isFile) part.length() else 0L
        // A .part of sizeBytes or more cannot be a prefix of the file, so the download restarts at
        // 0.
        val start = if (existing >= model.sizeBytes) {
            part.delete() // grew to or past the real size
            0L
        } else {
            existing
        }

        val request = Request.Builder()
            .url(model.url)
            .header("Range", "bytes=$start-")
            .build()

        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                error(
                    "${model.displayName} is gated on Hugging Face — accept the " +
                        "model's terms there, or pick Qwen3 which is open.",
                )
            }
            if (response.code == 404) {
                error(
                    "${model.displayName} file is missing from its host — update the " +
                        "app or pick another model.",
                )
            }
            if (!response.isSuccessful && response.code != 206) {
                error("Download failed (HTTP ${response.code}).")
            }
            val body = response.body ?: error("Download failed (empty body).")
            val total = model.sizeBytes
            val servedFrom = parseContentRangeStart(response.header("Content-Range"))
            // Only a 206 whose Content-Range starts exactly at our offset counts as a resume. A
            // 200, a 206 from 0 or a 206 without a parseable range is written from the start.
            val resumed = response.code == 206 && start > 0 && servedFrom == start
            // A 206 serving a *different* range would splice two files into a
            // model with a correct-looking size; refuse it instead.
            if (response.code == 206 && start > 0 && servedFrom != null &&
                servedFrom != start && servedFrom != 0L
            ) {
                error("The model server answered with an unexpected byte range — try the download again.")
            }
            // This body begins at byte 0, so the old partial bytes must not stay in front of it.
            if (!resumed && start > 0) part.delete()
            var done = if (resumed) start else 0L
            body.byteStream().use { input ->
                FileOutputStream(part, resumed).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var sinceReport = 0L
                    while (true) {
                        // Checked once per 64 KiB read, so cancelling stops promptly and leaves
                        // the .part for a later Range resume.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        sinceReport += read
                        // Reports about every 512 KiB, plus once more when done reaches total.
                        if (sinceReport >= REPORT_EVERY_BYTES || done >= total) {
                            onProgress(done, total)
                            sinceReport = 0L
                        }
                    }
                }
            }
        }

        // The pinned size and hash are what separate the expected file from
        // any file that merely has the right name.
        val downloaded = part.length()
        if (downloaded != model.sizeBytes) {
            part.delete()
            // The MB figures use integer division, so 1,572,864 bytes shows as 1 MB.
            error(
                "${model.displayName} downloaded incompletely " +
                    "(${downloaded / (1024 * 1024)} of ${model.sizeBytes / (1024 * 1024)} MB) — try again.",
            )
        }
        if (expectedSha != null) {
            val actual = LlmSha256.hex(part)
            if (!actual.equals(expectedSha, ignoreCase = true)) {
                part.delete() // never keep a file that failed verification
                error("${model.displayName} didn't match its published fingerprint, so it was deleted — try again.")
            }
        }
        // If the rename fails, copy over the target and then remove the .part.
        if (!part.renameTo(out)) {
            part.copyTo(out, overwrite = true)
            part.delete()
        }
        out
    }

    /**
     * Start offset N from `Content-Range: bytes N-M/T`, or null when the
     * value isn't a parseable byte range.
     */
    private fun parseContentRangeStart(header: String?): Long? {
        val value = header?.trim() ?: return null
        return value.removePrefix("bytes").trim().substringBefore('/')
            .substringBefore('-').trim().toLongOrNull()
    }

    companion object {
        const val LLM_DIR: String = "llm"
        private const val REPORT_EVERY_BYTES: Long = 512 * 1024
    }
}
