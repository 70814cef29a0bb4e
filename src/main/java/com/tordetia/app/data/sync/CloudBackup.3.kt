package com.tordetia.app.data.sync

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of CloudBackup. It holds the fields and nested types of the class,
// and the routine that backs the library up to the signed-in account, with its error mapping.
// Members used here but declared in other parts of the class:
//   sealed interface Status
//   class RemoteBackup
//   private suspend fun upload(session: SessionProvider.Session, file: File)
//   private suspend fun remoteInfo(session: SessionProvider.Session): RemoteBackup?
//   private fun fail(message: String, offline: Boolean): Result<Unit>
//   private fun refreshStatusLocked(prefs: Preferences)
/**
 * Keeps the library backed up to the user's Tordetia account.
 *
 * Archive bytes round-trip through a temp file rather than memory.
 */
public class CloudBackup internal constructor(
  private val db: AppDatabase,
  private val sessions: SessionProvider,
  private val filesRoot: () -> File,
  private val store: DataStore<Preferences>,
  private val now: () -> Long,
  private val includedInPlan: () -> Boolean,
) {
  private val _status = MutableStateFlow<Status>(Status.Idle)

  /** Only one backup runs at a time. */
  private val transfer = Mutex()

  public enum class Trigger {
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

  private suspend fun backUpLocked(trigger: Trigger): Result<Unit> = transfer.withLock {
    val session = when (val resolved = sessions.current()) {
      is SessionProvider.Result.Ok -> resolved.session
      SessionProvider.Result.SignedOut -> {
        // Signed out is a status, not an error, so callers get success.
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
    // Only an explicit false skips an AUTO run; an unset KEY_AUTO counts as enabled. MANUAL and
    // REPLACE ignore the setting.
    if (trigger == Trigger.AUTO && prefs[KEY_AUTO] == false) {
      refreshStatusLocked(prefs)
      return@withLock Result.success(Unit)
    }
    try {
      val root = filesRoot()
      // Cheap gate: an unchanged library skips the zip and the upload.
      val fingerprint = LibraryArchive.fingerprint(db, root)
      // The stored fingerprint is trusted only for the account that wrote it. After a switch to
      // another user, an AUTO run with an unchanged library still goes on.
      val identityKnown = prefs[KEY_OWNER] == session.userId
      if (trigger == Trigger.AUTO && identityKnown && fingerprint == prefs[KEY_FINGERPRINT]) {
        // With no KEY_LAST_AT stored, the current status is left unchanged.
        prefs[KEY_LAST_AT]?.let { _status.value = Status.UpToDate(it) }
        return@withLock Result.success(Unit)
      }
      // This install isn't linked to the account's archive: if the server already holds
      // one, let the user choose instead of replacing it. An empty slot goes on to upload.
      if (!identityKnown && trigger != Trigger.REPLACE) {
        // A null result means the account holds no archive, so the upload goes ahead.
        remoteInfo(session)?.let {
          _status.value = Status.NeedsChoice(it)
          return@withLock Result.success(Unit)
        }
      }
      _status.value = Status.Working("Backing up to your account…")
      val archive = File.createTempFile("tordetia-backup", ".zip")
      try {
        LibraryArchive.exportTo(db, root, archive)
        // The limit is 52,428,800 bytes. The message truncates to whole MB, so a 62,914,560-byte
        // archive reads "60 MB".
        if (archive.length() > 50L * 1024 * 1024) {
          return@withLock fail(
            "Your library (${archive.length() / (1024 * 1024)} MB) is larger than an account backup can hold " +
              "(50 MB). Use Export library to keep a copy instead.",
            offline = false,
          )
        }
        upload(session, archive)
      } finally {
        // Runs on every exit, including the size-limit return and any throw, so no temp archive is
        // left behind.
        archive.delete()
      }
      val done = now()
      // Written only after upload returns. A failed run leaves the old fingerprint, so the next
      // AUTO run retries.
      store.edit { prefs ->
        prefs[KEY_OWNER] = session.userId
        prefs[KEY_FINGERPRINT] = fingerprint
        prefs[KEY_LAST_AT] = done
      }
      _status.value = Status.UpToDate(done)
      Result.success(Unit)
    } catch (e: IOException) {
      fail("You're offline — Tordetia will back up when the connection is back.", offline = true)
    } catch (e: ServerRefused) {
      fail(e.message ?: "The server refused the backup.", offline = false)
    } catch (e: Exception) {
      fail("Couldn't back up: ${e.message ?: e::class.simpleName}", offline = false)
    }
  }

  private class ServerRefused(message: String) : Exception(message)

  public companion object {
    /**
     * These names are persisted. Renaming one drops the stored state.
     */
    private val KEY_AUTO = booleanPreferencesKey("cloud_backup_auto")
    private val KEY_OWNER = stringPreferencesKey("cloud_backup_owner")
    private val KEY_FINGERPRINT = stringPreferencesKey("cloud_backup_fingerprint")
    private val KEY_LAST_AT = longPreferencesKey("cloud_backup_last_at")
  }
}
