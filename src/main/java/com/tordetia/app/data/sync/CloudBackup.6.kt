package com.tordetia.app.data.sync

import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudBackup(
    private val settings: SettingsRepository,
    private val sessions: SessionProvider,
    private val client: OkHttpClient,
) {
    /** The remote backup's info, or null when signed out. */
    suspend fun remoteInfo(): Result<RemoteBackup?> =
        when (val s = sessions.current()) {
            is SessionProvider.Result.Ok -> runCatching { remoteInfo(s.session) }
            // Signed out is a success holding null, unlike Unavailable, which fails.
            SessionProvider.Result.SignedOut -> Result.success(null)
            is SessionProvider.Result.Unavailable -> Result.failure(IllegalStateException(s.message))
        }

    /** Deletes the remote zip; failures are ignored. */
    suspend fun deleteRemote() {
        // Signed-out and unavailable sessions both return here without a request.
        val session = (sessions.current() as? SessionProvider.Result.Ok)?.session ?: return
        runCatching {
            val (url, anon) = server()
            // The path is keyed by the session's user id, so only this user's library.zip is
            // named.
            val body = """{"prefixes":["${session.userId}/library.zip"]}""".toRequestBody(JSON_TYPE)
            val request = Request.Builder()
                .url("$url/storage/v1/object/backups")
                .header("apikey", anon)
                .header("Authorization", "Bearer ${session.accessToken}")
                .delete(body).build()
            // execute() blocks, so it runs on the IO dispatcher. The response is closed unread to
            // release its connection, and any HTTP status counts as done.
            withContext(Dispatchers.IO) { client.newCall(request).execute().close() }
        }
    }

    // ---- Plumbing ----------------------------------------------------------------------------

    private class ServerRefused(message: String) : Exception(message)

    /** Supabase's URL and anon key, or a refusal if either is unset. */
    private suspend fun server(): Pair<String, String> {
        val s = settings.settings.first()
        /**
         * Trailing slashes are dropped so appending "/storage/..." gives a single slash.
         */
        val url = s.supabaseUrl.trim().trimEnd('/')
        if (url.isEmpty() || s.supabaseAnonKey.isBlank()) {
            throw ServerRefused("Tordetia's server isn't configured.")
        }
        return url to s.supabaseAnonKey.trim()
    }

    companion object {
        private val JSON_TYPE = "application/json".toMediaType()
    }
}
