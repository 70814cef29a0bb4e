package com.tordetia.app.data.sync

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CloudBackup internal constructor(
    private val includedInPlan: () -> Boolean,
) {
    private val _status: MutableStateFlow<Status> = MutableStateFlow(Status.Idle)

    enum class Trigger { AUTO, MANUAL, REPLACE }

    /** A refused call → a clear, actionable message (bucket/size/auth/RLS/not-found). */
    private fun refused(code: Int, body: String, doing: String): ServerRefused {
        // A body that isn't a StorageError JSON leaves err null, so only the HTTP code checks can
        // match.
        val err = runCatching { JSON.decodeFromString<StorageError>(body) }.getOrNull()
        // Lowercased so the substring checks below ignore case.
        val blob = listOfNotNull(err?.message, err?.error).joinToString(" ").lowercase()
        // Order matters: "bucket not found" must be tested before the generic "not found", and
        // size before the auth and permission checks.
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

    private class ServerRefused(message: String) : Exception(message)

    private fun fail(message: String, offline: Boolean): Result<Unit> {
        /**
         * Carries the last success time across repeated failures, taken from UpToDate or from the
         * previous Failed, so it survives consecutive errors.
         */
        val lastWorked = (_status.value as? Status.UpToDate)?.at ?: (_status.value as? Status.Failed)?.lastSuccessAt
        _status.value = Status.Failed(message, offline, lastWorked)
        return Result.failure(IllegalStateException(message))
    }

    private fun refreshStatusLocked(prefs: Preferences) {
        val at = prefs[KEY_LAST_AT]
        when {
            // The plan check runs first, so NotInPlan replaces even a pending NeedsChoice.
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

    companion object {
        @JvmField
        internal val KEY_LAST_AT = longPreferencesKey("cloud_backup_last_at")

        /**
         * Unknown keys are ignored so extra server fields don't make decoding throw.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
