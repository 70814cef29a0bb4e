package com.tordetia.app.data.sync

import com.tordetia.app.data.auth.SessionProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Uploads the library backup zip to remote storage, downloads it to a file,
// and reads the remote backup's details.
class CloudBackup(
    private val client: OkHttpClient,
) {

    private suspend fun upload(session: SessionProvider.Session, file: File) = withContext(Dispatchers.IO) {
        val (url, anon) = server()
        // x-upsert asks the server to overwrite the object at this fixed per-user path instead of
        // rejecting a second backup.
        val request = Request.Builder()
            .url("$url/storage/v1/object/backups/${session.userId}/library.zip")
            .header("apikey", anon)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("x-upsert", "true")
            .post(file.asRequestBody(ZIP_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw refused(response.code, response.body?.string().orEmpty(), "back up")
        }
    }

    private suspend fun download(session: SessionProvider.Session, target: File): Long =
        withContext(Dispatchers.IO) {
            val (url, anon) = server()
            val request = Request.Builder()
                .url("$url/storage/v1/object/authenticated/backups/${session.userId}/library.zip")
                .header("apikey", anon)
                .header("Authorization", "Bearer ${session.accessToken}")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw refused(response.code, response.body?.string().orEmpty(), "download your backup")
                // A successful response with no body is still a failure, so no empty file counts
                // as a download.
                val body = response.body ?: throw IOException("Empty response")
                // The value returned is the byte count from copyTo, passed out through both use
                // blocks.
                FileOutputStream(target).use { out -> body.byteStream().use { input -> input.copyTo(out) } }
            }
        }

    private suspend fun remoteInfo(session: SessionProvider.Session): RemoteBackup? = withContext(Dispatchers.IO) {
        val (url, anon) = server()
        val body = """{"prefix":"${session.userId}","limit":100,"offset":0}"""
        val request = Request.Builder()
            .url("$url/storage/v1/object/list/backups")
            .header("apikey", anon)
            .header("Authorization", "Bearer ${session.accessToken}")
            .post(body.toRequestBody(JSON_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw refused(response.code, text, "check your account backup")
            // An unparseable listing becomes an empty list, so the result is null (no backup)
            // rather than an error.
            val item = runCatching { JSON.decodeFromString(ListSerializer(StorageItem.serializer()), text) }
                .getOrDefault(emptyList())
                .firstOrNull { it.name == "library.zip" }
            if (item != null) {
                RemoteBackup(
                    (item.updated_at ?: item.created_at)?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
                    item.metadata?.size ?: 0L,
                )
            } else null
        }
    }

    companion object {
        private val ZIP_TYPE = "application/zip".toMediaType()
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * ignoreUnknownKeys keeps extra fields in listing entries from failing the decode.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
