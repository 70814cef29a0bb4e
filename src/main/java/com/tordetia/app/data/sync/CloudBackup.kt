/*
 * Backs up the local library as a zip to the signed-in account's storage bucket over HTTP and
 * restores it from there, publishing progress and outcome through a status flow. Backup and
 * restore both take the same mutex inside a non-cancellable context and resolve the session first.
 * They then call upload, download and listing helpers, which turn refused responses into messages
 * for the user. The data store holds the auto-backup switch, the linked account id, the library
 * fingerprint and the last backup time. A backup writes the last three only after its upload
 * succeeds; automatic rounds skip the upload when the fingerprint and linked account are
 * unchanged.
 */
package com.tordetia.app.data.sync

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.platform.Downloads
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cloud backup of the library to the signed-in user's storage, with the current
 * backup state exposed as [status] and an auto-backup preference kept in [store].
 *
 * Keeps the library backed up to the user's Tordetia account.
 *
 * Archive bytes round-trip through a temp file rather than memory.
 *
 * 云端备份：登录后立即备份一次；启动后先刷新状态，20 秒后开始，此后每 4 分钟自动尝试备份一次。
 *
 * <p>存储空间不足时的 [Status.NeedsChoice] 在刷新状态时保留，由用户决断。
 */
class CloudBackup(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val sessions: SessionProvider,
    private val filesRoot: () -> File,
    private val store: DataStore<Preferences>,
    private val safetyDir: () -> File = { Downloads.folder() },
    private val now: () -> Long = System::currentTimeMillis,
    /** Whether cloud backup is part of the user's plan. */
    private val includedInPlan: () -> Boolean = { true },
) {
    // States shown to the user. Failed keeps the last success time so the screen can still show
    // when the last backup worked. NeedsChoice carries the server's existing archive and survives
    // refreshes until a backup or restore replaces it.
    sealed interface Status {
        data object SignedOut : Status
        /** Cloud backup is not part of the user's plan. */
        data object NotInPlan : Status
        data object Idle : Status
        data class Working(val label: String) : Status
        data class UpToDate(val at: Long) : Status
        data class Failed(val message: String, val offline: Boolean, val lastSuccessAt: Long?) : Status
        data class NeedsChoice(val remote: RemoteBackup) : Status
    }

    // updatedAt is null when the server gives no timestamp or one that doesn't parse. sizeBytes is
    // 0 when the size metadata is missing.
    data class RemoteBackup(val updatedAt: Long?, val sizeBytes: Long)

    // The trigger decides which shortcuts backUpLocked may take. Only AUTO obeys the auto-backup
    // switch and the unchanged-fingerprint skip. Only REPLACE skips the check for an existing
    // archive on an unlinked install.
    enum class Trigger {
        /**
         * An implicit backup: honours the auto-backup setting and does nothing when the
         * library is unchanged since the last backup to the linked account.
         */
        AUTO,
        /** An explicit "Back up now". */
        MANUAL,
        /** Replaces the account's archive without first asking whether one exists there. */
        REPLACE,
    }

    // Starts as Idle until refreshStatus, a sign-in or a backup run sets a real state.
    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Whether automatic backups are enabled; on when it has never been set. */
    val autoBackup: Flow<Boolean> =
        store.data.map { it[KEY_AUTO] ?: true }

    /** Serializes uploads and downloads so only one transfer runs at a time. */
    private val transfer = Mutex()

    /** The stored last backup time, read at the start of the current backup run. */
    @Volatile
    private var storedLastAt: Long? = null

    // Long write and read timeouts let an upload or download of an archive up to MAX_UPLOAD_BYTES
    // finish on a slow link. A connect timeout of 15 seconds fails fast when the server is
    // unreachable.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    suspend fun setAutoBackup(on: Boolean) {
        store.edit { it[KEY_AUTO] = on }
    }

    // Launches a loop that lives as long as the scope. It refreshes the status right away, waits
    // 20,000 ms, then tries an AUTO backup every 240,000 ms, i.e. every four minutes.
    fun start(scope: CoroutineScope) {
        scope.launch {
            refreshStatus()
            delay(FIRST_ROUND_DELAY_MS)
            // Cancelling the scope ends the loop at the next delay. A backup already running keeps
            // going, because backUp runs in NonCancellable.
            while (isActive) {
                // runCatching keeps an exception thrown by one round from ending the loop.
                // Failures that backUp returns as a Result are already reflected in status.
                runCatching { backUp(Trigger.AUTO) }
                delay(ROUND_INTERVAL_MS)
            }
        }
    }

    // Order matters here. Signed-out wins over the plan check, and both win over a pending
    // NeedsChoice. Only then does the stored time give UpToDate; with no stored time the status is
    // Idle.
    suspend fun refreshStatus() {
        val signedIn = sessionsSignedIn()
        val last = store.data.first()[KEY_LAST_AT]
        _status.value = when {
            !signedIn -> Status.SignedOut
            !includedInPlan() -> Status.NotInPlan
            _status.value is Status.NeedsChoice -> _status.value
            last != null -> Status.UpToDate(last)
            else -> Status.Idle
        }
    }

    private suspend fun sessionsSignedIn(): Boolean =
        sessions.current() !is SessionProvider.Result.SignedOut

    // Resets a stale state before the first backup for the new session. That backup is AUTO, so it
    // is skipped when auto-backup is off.
    suspend fun onSignedIn() {
        _status.value = Status.Idle
        backUp(Trigger.AUTO)
    }

    fun onSignedOut() {
        _status.value = Status.SignedOut
    }

    // A following backup finds no linked owner. If the server already holds an archive, that
    // backup ends in NeedsChoice instead of overwriting it.
    suspend fun forget() {
        // Clears every stored backup preference. With no stored time, a later refresh shows Idle
        // rather than UpToDate.
        store.edit { it.clear() }
        _status.value = Status.SignedOut
    }

    /** 备份过程不可被取消，避免中途打断留下半份云端数据。 */
    suspend fun backUp(trigger: Trigger): Result<Unit> =
        withContext(NonCancellable) { backUpLocked(trigger) }

    /**
     * Backs up to the cloud account, replacing the stored copy when [replace] is set. Returns the
     * message to show the user, or null when there is nothing to say.
     */
    suspend fun backUpNow(replace: Boolean): String? {
        // MANUAL still asks before overwriting an existing archive on an unlinked install. REPLACE
        // uploads regardless.
        val trigger = if (replace) Trigger.REPLACE else Trigger.MANUAL
        val result = backUp(trigger)
        // Read after backUp returns. A success whose status is not UpToDate shows no message.
        val status = status.value
        // A success can leave the status at NeedsChoice, NotInPlan or SignedOut; in those cases
        // the caller gets null and no message.
        return if (result.isFailure) result.exceptionOrNull()?.message ?: "Couldn't back up."
        else if (status is Status.UpToDate) "Backed up to your account." else null
    }

    // Runs under the transfer mutex, so it never overlaps a restore or another backup. Each early
    // exit sets the status before returning.
    private suspend fun backUpLocked(trigger: Trigger): Result<Unit> = transfer.withLock {
        val session = when (val resolved = sessions.current()) {
            is SessionProvider.Result.Ok -> resolved.session
            SessionProvider.Result.SignedOut -> {
                _status.value = Status.SignedOut
                return@withLock Result.success(Unit)
            }
            is SessionProvider.Result.Unavailable ->
                return@withLock fail(resolved.message, offline = resolved.offline)
        }
        if (!includedInPlan()) {
            _status.value = Status.NotInPlan
            return@withLock Result.success(Unit)
        }
        val prefs = store.data.first()
        // Saved so that fail can still report the last success time if this run fails while the
        // status is Working.
        storedLastAt = prefs[KEY_LAST_AT]
        // Only an explicit false turns auto-backup off. A missing key counts as on, matching
        // autoBackup.
        if (trigger == Trigger.AUTO && prefs[KEY_AUTO] == false) {
            refreshStatusLocked(prefs)
            return@withLock Result.success(Unit)
        }
        try {
            val root = filesRoot()
            // Cheap gate: an unchanged library skips the zip and the upload.
            val fingerprint = LibraryArchive.fingerprint(db, root)
            val identityKnown = prefs[KEY_OWNER] == session.userId
            // The skip needs all three: an AUTO trigger, the same linked user, and the same
            // fingerprint. A different signed-in user always goes on to a fresh upload or a
            // choice.
            if (trigger == Trigger.AUTO && identityKnown && fingerprint == prefs[KEY_FINGERPRINT]) {
                // With no stored time the status is left as it was.
                prefs[KEY_LAST_AT]?.let { _status.value = Status.UpToDate(it) }
                return@withLock Result.success(Unit)
            }
            // This install isn't linked to the account's archive: if the server already holds
            // one, let the user choose instead of replacing it. An empty slot goes on to upload.
            if (!identityKnown && trigger != Trigger.REPLACE) {
                // remoteInfo returns null for an empty slot, so the run falls through to the
                // upload. A listing error throws into the catches below.
                remoteInfo(session)?.let {
                    _status.value = Status.NeedsChoice(it)
                    return@withLock Result.success(Unit)
                }
            }
            _status.value = Status.Working("Backing up to your account…")
            // The archive is written to disk and streamed from there. The finally block deletes it
            // on every exit, including the size-limit return.
            val archive = File.createTempFile("tordetia-backup", ".zip")
            try {
                LibraryArchive.exportTo(db, root, archive)
                // Example: a 60 MB archive is 62,914,560 bytes, which is above the 52,428,800-byte
                // limit. The message reports 62,914,560 / 1,048,576 = 60 MB and nothing is sent.
                if (archive.length() > MAX_UPLOAD_BYTES) {
                    return@withLock fail(
                        "Your library (${archive.length() / (1024 * 1024)} MB) is larger than an account backup can hold " +
                            "(50 MB). Use Export library to keep a copy instead.",
                        offline = false,
                    )
                }
                upload(session, archive)
            } finally {
                archive.delete()
            }
            // The preferences are written only after upload returns without throwing. A failed
            // upload therefore leaves the old fingerprint in place, and the next AUTO round tries
            // again.
            val done = now()
            store.edit { prefs ->
                prefs[KEY_OWNER] = session.userId
                prefs[KEY_FINGERPRINT] = fingerprint
                prefs[KEY_LAST_AT] = done
            }
            _status.value = Status.UpToDate(done)
            Result.success(Unit)
        } catch (e: IOException) {
            fail(OFFLINE_MESSAGE, offline = true)
        } catch (e: ServerRefused) {
            fail(e.message ?: "The server refused the backup.", offline = false)
        } catch (e: Exception) {
            fail("Couldn't back up: ${e.message ?: e::class.simpleName}", offline = false)
        }
    }

    // Thrown for server-side refusals and missing configuration, so the catches can tell them
    // apart from network IOExceptions.
    private class ServerRefused(message: String) : Exception(message)

    /** Restores from the account; the locked restore runs in a non-cancellable context so it is not cut off midway. */
    suspend fun restoreFromAccount(): Result<LibraryRestore.Outcome> =
        withContext(NonCancellable) {
            /**
             * This call is made inside withContext(NonCancellable), so a started restore is not
             * cut off midway by the caller's cancellation.
             */
            restoreLocked()
        }

    // Shares the transfer mutex with backups. If the session isn't usable it fails before touching
    // the status.
    private suspend fun restoreLocked(): Result<LibraryRestore.Outcome> = transfer.withLock {
        val session = when (val s = sessions.current()) {
            is SessionProvider.Result.Ok -> s.session
            SessionProvider.Result.SignedOut -> return Result.failure(IllegalStateException("Sign in to restore from your account."))
            is SessionProvider.Result.Unavailable -> return Result.failure(IllegalStateException(s.message))
        }
        // A restore that doesn't complete puts the status back to what it was before.
        val previous = _status.value
        val temp = File.createTempFile("tordetia-restore", ".zip")
        // Tells an IOException while downloading, shown as the offline message, apart from one
        // while restoring the downloaded archive.
        var downloaded = false
        try {
            _status.value = Status.Working("Downloading your backup…")
            val remote = remoteInfo(session)
            // No archive on the server puts the previous status back and fails without
            // downloading.
            if (remote == null) {
                _status.value = previous
                return Result.failure(IllegalStateException("There's no backup in your account yet."))
            }
            download(session, temp)
            downloaded = true
            _status.value = Status.Working("Restoring your library…")
            // The temp file is deleted in finally whether or not the restore succeeds.
            val outcome = LibraryRestore.restore(db, filesRoot(), temp, safetyDir())
            // The restored library matches the cloud copy: record its fingerprint and when it
            // was backed up.
            val fingerprint = LibraryArchive.fingerprint(db, filesRoot())
            // The server's timestamp is preferred, so the restored library reads as backed up at
            // the moment the cloud copy was made. When the server gives none, the current time is
            // used.
            val at = remote.updatedAt ?: now()
            store.edit { prefs ->
                prefs[KEY_OWNER] = session.userId
                prefs[KEY_FINGERPRINT] = fingerprint
                prefs[KEY_LAST_AT] = at
            }
            _status.value = Status.UpToDate(at)
            Result.success(outcome)
        } catch (e: IOException) {
            _status.value = previous
            Result.failure(
                IllegalStateException(
                    if (downloaded) "The backup couldn't be restored: ${e.message ?: e::class.simpleName}"
                    else OFFLINE_MESSAGE
                )
            )
        } catch (e: ServerRefused) {
            _status.value = previous
            Result.failure(IllegalStateException(e.message))
        } catch (e: Exception) {
            _status.value = previous
            Result.failure(
                when (e) {
                    is IllegalArgumentException -> e
                    is IllegalStateException -> e
                    else -> IllegalStateException(e.message ?: "The backup couldn't be restored.")
                }
            )
        } finally {
            temp.delete()
        }
    }

    /** The remote backup's info, or null when signed out. */
    suspend fun remoteInfo(): Result<RemoteBackup?> =
        when (val s = sessions.current()) {
            is SessionProvider.Result.Ok -> runCatching { remoteInfo(s.session) }
            // Signed out counts as success with no backup, not as an error.
            SessionProvider.Result.SignedOut -> Result.success(null)
            is SessionProvider.Result.Unavailable -> Result.failure(IllegalStateException(s.message))
        }

    /** Deletes the remote zip; failures are ignored. */
    suspend fun deleteRemote() {
        // Returns silently when there is no usable session.
        val session = (sessions.current() as? SessionProvider.Result.Ok)?.session ?: return
        // runCatching swallows both network errors and configuration refusals, and the response is
        // closed without checking its status.
        runCatching {
            val (url, anon) = server()
            // Asks the storage API to remove the single object at this user's path in the backups
            // bucket.
            val body = """{"prefixes":["${session.userId}/library.zip"]}""".toRequestBody(JSON_TYPE)
            val request = Request.Builder()
                .url("$url/storage/v1/object/backups")
                .header("apikey", anon)
                .header("Authorization", "Bearer ${session.accessToken}")
                .delete(body).build()
            withContext(Dispatchers.IO) { client.newCall(request).execute().close() }
        }
    }

    // ---- Plumbing ----------------------------------------------------------------------------

    /** Supabase's URL and anon key, or a refusal if either is unset. */
    private suspend fun server(): Pair<String, String> {
        // Reads the current settings on each call, so a changed server URL or key takes effect on
        // the next request.
        val s = settings.settings.first()
        // Trailing slashes are stripped so the paths appended by callers don't produce a double
        // slash.
        val url = s.supabaseUrl.trim().trimEnd('/')
        if (url.isEmpty() || s.supabaseAnonKey.isBlank()) {
            throw ServerRefused("Tordetia's server isn't configured.")
        }
        return url to s.supabaseAnonKey.trim()
    }

    // The POST sends x-upsert: true, so an existing archive at the same path is overwritten
    // instead of refused.
    private suspend fun upload(session: SessionProvider.Session, file: File) = withContext(Dispatchers.IO) {
        val (url, anon) = server()
        val request = Request.Builder()
            .url("$url/storage/v1/object/backups/${session.userId}/library.zip")
            .header("apikey", anon)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("x-upsert", "true")
            .post(file.asRequestBody(ZIP_TYPE))
            .build()
        // A non-2xx response throws a ServerRefused with a message built by refused. The response
        // is closed by use in every case.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw refused(response.code, response.body?.string().orEmpty(), "back up")
        }
    }

    // Returns the number of bytes copied into target. The body is streamed to the file rather than
    // held in memory.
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
                val body = response.body ?: throw IOException("Empty response")
                FileOutputStream(target).use { out -> body.byteStream().use { input -> input.copyTo(out) } }
            }
        }

    // Lists objects under the user's prefix and returns the entry named library.zip, or null when
    // the slot is empty.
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
            // A body that doesn't decode as a list counts as an empty listing and leads to null,
            // not an error.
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

    /** A refused call → a clear, actionable message (bucket/size/auth/RLS/not-found). */
    private fun refused(code: Int, body: String, doing: String): ServerRefused {
        // The error body may be missing or not JSON. Both then leave err null, and only the HTTP
        // code is used.
        val err = runCatching { JSON.decodeFromString<StorageError>(body) }.getOrNull()
        val blob = listOfNotNull(err?.message, err?.error).joinToString(" ").lowercase()
        // The first matching case wins. For example, the message "Bucket not found" hits the
        // bucket case before the generic "not found" one, and a bare 503 falls through to the
        // server-problem case.
        val msg = when {
            "bucket not found" in blob ->
                "Account backups aren't set up on the Tordetia server yet."
            "maximum allowed size" in blob || "too large" in blob || err?.statusCode == "413" || code == 413 ->
                "Your library is larger than an account backup can hold. Use Export library to keep a copy instead."
            "jwt" in blob || code == 401 || err?.statusCode == "401" ->
                "Your sign-in has expired — sign out and back in."
            "row-level security" in blob || code == 403 || err?.statusCode == "403" -> when (doing) {
                "back up" -> "The server didn't accept this backup. Account backup comes with " +
                    "Plus and up — check Settings → Plan; if your plan " +
                    "includes it, sign out and back in."
                else -> "The server didn't let this account $doing. Sign out and back in; if it keeps " +
                    "happening, the server needs its backup permissions set up."
            }
            "not found" in blob -> "There's no backup in your account yet."
            code >= 500 -> "The Tordetia server had a problem (" + code + "). Try again shortly."
            else -> "Couldn't $doing (the server said ${err?.message ?: "HTTP $code"})."
        }
        return ServerRefused(msg)
    }

    // Records a Failed status and returns a failure carrying the same message. Callers return that
    // result directly.
    private fun fail(message: String, offline: Boolean): Result<Unit> {
        /**
         * Carries the last success time across repeated failures, taken from UpToDate, from the
         * previous Failed, or from the stored time while a run is Working, so it survives consecutive errors.
         */
        val lastWorked = (_status.value as? Status.UpToDate)?.at ?: (_status.value as? Status.Failed)?.lastSuccessAt
            ?: (_status.value as? Status.Working)?.let { storedLastAt }
        _status.value = Status.Failed(message, offline, lastWorked)
        return Result.failure(IllegalStateException(message))
    }

    // Used when the caller already holds a session and the preferences read in backUpLocked.
    // Unlike refreshStatus, it does no sign-in check and no second store read.
    private fun refreshStatusLocked(prefs: Preferences) {
        val at = prefs[KEY_LAST_AT]
        when {
            !includedInPlan() -> _status.value = Status.NotInPlan
            // A pending choice is left as it is.
            _status.value is Status.NeedsChoice -> Unit
            else -> _status.value = if (at != null) Status.UpToDate(at) else Status.Idle
        }
    }

    /** A stored object's name, timestamps and metadata. */
    @Serializable
    private data class StorageItem(
        val name: String = "",
        val updated_at: String? = null,
        val created_at: String? = null,
        val metadata: StorageMeta? = null,
    )

    // Size is optional; a missing value becomes 0 in RemoteBackup.
    @Serializable
    private data class StorageMeta(
        val size: Long? = null
    )

    // statusCode is a string in this shape, which is why refused compares it with "413", "401" and
    // "403".
    @Serializable
    private data class StorageError(
        val statusCode: String? = null,
        val error: String? = null,
        val message: String? = null
    )

    companion object {
        /**
         * These names match the bucket and object written directly into the request paths above.
         */
        const val BUCKET = "backups"
        const val OBJECT = "library.zip"
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes, checked against the exported archive before upload.
         */
        const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
        private const val FIRST_ROUND_DELAY_MS = 20_000L
        private const val ROUND_INTERVAL_MS = 240_000L
        private const val OFFLINE_MESSAGE =
            "You're offline \u2014 Tordetia will back up when the connection is back."

        /**
         * Keys in the injected data store. forget clears all of them together.
         */
        internal val KEY_AUTO = booleanPreferencesKey("auto_backup")
        internal val KEY_OWNER = stringPreferencesKey("linked_user_id")
        internal val KEY_FINGERPRINT = stringPreferencesKey("last_fingerprint")
        internal val KEY_LAST_AT = longPreferencesKey("last_backup_at")

        /**
         * Unknown fields in server responses are ignored, so extra properties don't break
         * decoding.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        private val ZIP_TYPE = "application/zip".toMediaType()
    }
}
