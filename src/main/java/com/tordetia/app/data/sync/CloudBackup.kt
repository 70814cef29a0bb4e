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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Cloud backup of the library to the signed-in user's storage, with the current
 * backup state exposed as [status] and an auto-backup preference kept in [store].
 */
class CloudBackup(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val sessions: SessionProvider,
    private val filesRoot: () -> File,
    private val store: DataStore<Preferences>,
    private val safetyDir: () -> File? = { Downloads.folder() },
    private val now: () -> Long = System::currentTimeMillis,
    /** Whether cloud backup is part of the user's plan. */
    private val includedInPlan: () -> Boolean = { true },
) {
    // Sealed, so a `when` over Status must handle every case listed here.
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

    data class RemoteBackup(val updatedAt: Long?, val sizeBytes: Long)

    enum class Trigger { AUTO, MANUAL, REPLACE }

    // Status is Idle until something assigns another value.
    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Whether automatic backups are enabled; off until the user turns them on. */
    val autoBackup: Flow<Boolean> =
        store.data.map { it[KEY_AUTO] ?: false }

    /** Serializes uploads and downloads so only one transfer runs at a time. */
    private val transfer = Mutex()

    // OkHttp applies read and write timeouts to each individual I/O operation, not to the whole
    // transfer, so five minutes bounds a stall rather than a full upload.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    // The new value is persisted in the store, and autoBackup emits it.
    suspend fun setAutoBackup(on: Boolean) {
        store.edit { it[KEY_AUTO] = on }
    }

    companion object {
        const val BUCKET = "backups"
        const val OBJECT = "library.zip"
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes.
         */
        const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
        private const val FIRST_ROUND_DELAY_MS = 20_000L
        /**
         * 240,000 ms is four minutes between rounds, after a first wait of 20 seconds.
         */
        private const val ROUND_INTERVAL_MS = 240_000L
        private const val OFFLINE_MESSAGE =
            "You're offline \u2014 Tordetia will back up when the connection is back."

        /**
         * These strings are the stored preference names, so renaming any of them drops values
         * already saved on the device.
         */
        internal val KEY_AUTO = booleanPreferencesKey("auto_backup")
        internal val KEY_OWNER = stringPreferencesKey("linked_user_id")
        internal val KEY_FINGERPRINT = stringPreferencesKey("last_fingerprint")
        internal val KEY_LAST_AT = longPreferencesKey("last_backup_at")

        /**
         * Unknown fields in responses are ignored rather than failing the parse.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        private val ZIP_TYPE = "application/zip".toMediaType()
    }
}
