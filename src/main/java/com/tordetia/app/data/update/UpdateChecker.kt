package com.tordetia.app.data.update

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.tordetia.app.AppInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks a static `latest.json` feed for a newer desktop build and surfaces it
 * to the UI. A dismissal is remembered as the dismissed version string.
 *
 * The feed URL resolves as:
 *   `TORDETIA_UPDATE_URL` env var (if it starts with "http") → default.
 */
class UpdateChecker(
    private val store: DataStore<Preferences>,
    private val feedUrl: String =
        System.getenv("TORDETIA_UPDATE_URL")?.trim()?.takeIf { it.startsWith("http") } ?: DEFAULT_FEED,
    private val current: String = AppInfo.VERSION_NAME,
) {
    @Serializable
    data class Release(val version: String, val url: String, val notes: String = "")

    private val _available = MutableStateFlow<Release?>(null)
    val available: StateFlow<Release?> = _available.asStateFlow()

    /** Version the user asked to skip, or null if none. */
    val dismissedVersion: Flow<String?> = store.data.map { it[KEY_DISMISSED] }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Background poller: first check shortly after launch, then twice a day. */
    fun start(scope: CoroutineScope) {
        scope.launch {
            delay(FIRST_CHECK_DELAY_MS)
            while (isActive) {
                // One failed check does not end the polling loop.
                runCatching { check() }
                delay(RECHECK_MS)
            }
        }
    }

    // The blocking OkHttp call runs on the IO dispatcher.
    suspend fun check(): Release? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(feedUrl).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                parse(resp.body?.string().orEmpty(), current)
            }
        }.getOrNull().also { _available.value = it }
    }

    suspend fun dismiss(version: String) {
        store.edit { it[KEY_DISMISSED] = version }
    }

    companion object {
        const val DEFAULT_FEED = "https://updates.example/desktop/latest.json"
        private const val FIRST_CHECK_DELAY_MS = 15_000L
        /**
         * 12 hours is 43,200,000 ms.
         */
        private const val RECHECK_MS = 12 * 60 * 60 * 1000L

        private val KEY_DISMISSED = stringPreferencesKey("dismissed_version")

        /**
         * Extra feed fields are ignored, and a missing "notes" becomes empty.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Parse a feed payload into a [Release] only if it is a real, secure,
         * strictly-newer version than [current]. Returns null for malformed
         * JSON, a non-https download URL, or anything that isn't an upgrade.
         */
        fun parse(text: String, current: String): Release? {
            val release = runCatching { JSON.decodeFromString(Release.serializer(), text) }.getOrNull()
                ?: return null
            // Only https download links are surfaced.
            if (!release.url.startsWith("https://")) return null
            return if (isNewer(release.version, current)) release else null
        }

        /** Strict dotted-number comparison; unparseable versions compare not-newer. */
        fun isNewer(candidate: String, current: String): Boolean {
            // Non-numeric components become -1 and make the comparison fail.
            fun parts(v: String): List<Int> = v.trim()
                .removePrefix("v")
                .substringBefore('-')
                .substringBefore('+')
                .split('.')
                .map { it.toIntOrNull() ?: -1 }
            // Suffixes after '-' or '+' are dropped, so "2.0.0-beta" compares equal to "2.0.0" and
            // is not newer than it.
            val c = parts(candidate)
            val cur = parts(current)
            // Any component that is not a plain number makes the result false, so "1.2.x" (parts
            // 1, 2, -1) is never offered as an upgrade.
            if (c.any { it < 0 } || cur.any { it < 0 }) return false
            for (i in 0 until maxOf(c.size, cur.size)) {
                // Missing components count as 0, so "1.2" equals "1.2.0" and "1.2.1" is newer than
                // "1.2".
                val a = c.getOrElse(i) { 0 }
                val b = cur.getOrElse(i) { 0 }
                // The first differing component decides, compared as numbers, so "1.10" is newer
                // than "1.9".
                if (a != b) return a > b
            }
            return false
        }
    }
}
