package com.tordetia.app.data.sync

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudBackup(
    private val db: AppDatabase,
    private val sessions: SessionProvider,
    private val filesRoot: () -> File,
    private val store: DataStore<Preferences>,
    private val safetyDir: () -> File,
    private val now: () -> Long,
    private val _status: MutableStateFlow<Status>,
    private val transfer: Mutex,
) {
    private class ServerRefused(message: String) : Exception(message)

    companion object

    /**
     * The whole restore holds the transfer mutex, so no other holder of it runs while the library
     * is being replaced.
     */
    private suspend fun restoreLocked(): Result<LibraryRestore.Outcome> = transfer.withLock {
        val session = when (val s = sessions.current()) {
            is SessionProvider.Result.Ok -> s.session
            SessionProvider.Result.SignedOut -> return Result.failure(IllegalStateException("Sign in to restore from your account."))
            is SessionProvider.Result.Unavailable -> return Result.failure(IllegalStateException(s.message))
        }
        // A restore that doesn't complete puts the status back to what it was before.
        val previous = _status.value
        // Created before the try, so a failure here leaves the status untouched.
        val temp = File.createTempFile("tordetia-restore", ".zip")
        try {
            _status.value = Status.Working("Downloading your backup…")
            val remote = remoteInfo(session)
            if (remote == null) {
                _status.value = previous
                return Result.failure(IllegalStateException("There's no backup in your account yet."))
            }
            download(session, temp)
            _status.value = Status.Working("Restoring your library…")
            val outcome = LibraryRestore.restore(db, filesRoot(), temp, safetyDir())
            // The restored library matches the cloud copy: record its fingerprint and when it
            // was backed up.
            val fingerprint = LibraryArchive.fingerprint(db, filesRoot())
            // Falls back to the local clock when the server gives no timestamp.
            val at = remote.updatedAt ?: now()
            store.edit { prefs ->
                prefs[Keys.ENABLED] = true
                prefs[Keys.ACCOUNT] = session.email
                prefs[Keys.BACKUP_AT] = at
                prefs[Keys.UPLOADED_FINGERPRINT] = fingerprint
                prefs[Keys.DIRTY] = false
            }
            _status.value = Status.UpToDate(at)
            Result.success(outcome)
        } catch (e: IOException) {
            _status.value = previous
            Result.failure(
                IllegalStateException(
                    "You're offline — Tordetia will back up when the connection is back."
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
            // Runs on every exit from the try, including the early return when no backup exists,
            // so the downloaded archive never outlives the call.
            temp.delete()
        }
    }
}
