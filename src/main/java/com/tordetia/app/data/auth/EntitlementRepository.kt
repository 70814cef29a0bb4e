package com.tordetia.app.data.auth

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.tordetia.app.data.settings.ProfileRepository
import com.tordetia.app.data.settings.SettingsRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * App-level AI entitlement. [state] reflects whether AI is unlocked or locked.
 *
 * The AI access key is minted from a Supabase access token of the signed-in account. Validation is
 * cached so offline / transient failures don't flip the gate to locked.
 */
class EntitlementRepository(
    private val settingsRepository: SettingsRepository,
    private val profileRepository: ProfileRepository? = null,
    private val authRepository: AuthRepository? = null,
    private val sessions: SessionProvider? = null,
) : EntitlementGate {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow<EntitlementState>(EntitlementState.Unknown)
    val state: StateFlow<EntitlementState> = _state.asStateFlow()

    private var cachedUnlocked = false
    private var recheckAfterMillis = 0L
    private val gateMutex = Mutex()

    private companion object {
        const val REVALIDATE_AFTER_MS = 10 * 60_000L
        const val UNREACHABLE_RETRY_MS = 60_000L
        const val LOCKED_RETRY_MS = 30_000L

        private val KEY_KEY = stringPreferencesKey("tordetia_key")
        private val KEY_EMAIL = stringPreferencesKey("tordetia_key_email")
        private val JSON = Json { ignoreUnknownKeys = true }
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private val EMPTY_BODY = "{}".toRequestBody(JSON_MEDIA)
    }

    /** Gate check at startup; see [tryUnlock]. */
    suspend fun refreshAtStartup() {
        tryUnlock()
    }

    suspend fun currentKey(): String? = withContext(Dispatchers.IO) { storedKey()?.key }

    suspend fun mint(authToken: String, email: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val (url, anon) = supabase()
            val minted = client.newCall(
                Request.Builder()
                    .url("$url/rest/v1/rpc/issue_tordetia_key")
                    .header("apikey", anon)
                    .header("Authorization", "Bearer $authToken")
                    .header("Content-Type", "application/json")
                    .post(EMPTY_BODY)
                    .build(),
            ).execute().use { res ->
                if (!res.isSuccessful) return@use false
                val raw = sanitizeKey(res.body?.string().orEmpty())
                if (raw.isBlank()) return@use false
                storeKey(raw, email)
                true
            }
            if (minted) markUnlocked(email)
            minted
        } catch (_: Exception) {
            false
        }
    }

    override fun lockedReason(): String =
        (_state.value as? EntitlementState.Locked)?.reason
            ?: "AI is locked — sign in with your Tordetia account to activate it on this device."

    /**
     * Best-effort validation that doesn't lock the gate on transient failures:
     *  - an UNREACHABLE check trusts the stored key (never flips to locked on a blip),
     *  - only a definitive INVALID clears a stored key and falls through to re-mint.
     */
    override suspend fun tryUnlock(): Boolean = withContext(Dispatchers.IO) {
        gateMutex.withLock {
            if (System.currentTimeMillis() < recheckAfterMillis) return@withLock cachedUnlocked

            val stored = storedKey()
            if (stored != null) {
                when (val result = validate(stored.key)) {
                    is Validation.Valid -> {
                        val email = result.email ?: stored.email
                        storeEmail(email)
                        markUnlocked(email)
                        return@withLock true
                    }
                    Validation.Invalid -> {
                        clearKey() // definitively revoked -> re-mint below; never leave the user stuck on a dead key
                        if (remintFromStoredSession()) return@withLock true
                        return@withLock markLocked("Your AI access could not be verified — sign out and back in to refresh it.")
                    }
                    Validation.Unreachable -> {
                        // Couldn't reach Supabase: trust the stored key rather than locking the gate.
                        cachedUnlocked = true
                        recheckAfterMillis = System.currentTimeMillis() + UNREACHABLE_RETRY_MS
                        if (_state.value !is EntitlementState.Unlocked) {
                            _state.value = EntitlementState.Unlocked(stored.email) // optimistic last-known/first-run
                        }
                        return@withLock true
                    }
                }
            }

            // No stored key: silently re-mint from a stored session.
            if (remintFromStoredSession()) return@withLock true
            markLocked(noKeyReason())
        }
    }

    /** Re-mints a key from the signed-in profile's session, if there is one. */
    private suspend fun remintFromStoredSession(): Boolean {
        val profileRepo = profileRepository ?: return false
        val profile = profileRepo.profile.first()
        if (!profile.signedIn) return false
        // Fast path: the profile's current token.
        if (profile.authToken.isNotBlank() && mint(profile.authToken, profile.email)) return true
        // Otherwise ask the session provider for a current session.
        val provider = sessions
        if (provider != null) {
            val session = (provider.current() as? SessionProvider.Result.Ok)?.session ?: return false
            val email = session.email.ifBlank { profile.email }
            return mint(session.accessToken, email)
        }
        // Fallback (no provider): refresh via the auth repository.
        val auth = authRepository ?: return false
        if (profile.refreshToken.isBlank()) return false
        val refreshed = auth.refreshSession(profile.refreshToken) as? AuthResult.Success ?: return false
        profileRepo.saveTokens(refreshed.token, refreshed.refreshToken)
        val email = refreshed.user.email.ifBlank { profile.email }
        return mint(refreshed.token, email)
    }

    private suspend fun noKeyReason(): String {
        val signedIn = profileRepository?.profile?.first()?.signedIn ?: false
        return if (signedIn) "Couldn't activate AI — check your connection and try again."
        else "AI is locked — sign in with your Tordetia account to activate it on this device."
    }

    private fun markUnlocked(email: String) {
        cachedUnlocked = true
        recheckAfterMillis = System.currentTimeMillis() + REVALIDATE_AFTER_MS
        _state.value = EntitlementState.Unlocked(email)
    }

    private fun markLocked(reason: String): Boolean {
        cachedUnlocked = false
        recheckAfterMillis = System.currentTimeMillis() + LOCKED_RETRY_MS
        _state.value = EntitlementState.Locked(reason)
        return false
    }

    /** Forgets the stored key and locks the gate. */
    suspend fun forget() {
        entitlementDataStore.edit { it.remove(KEY_KEY); it.remove(KEY_EMAIL) }
        cachedUnlocked = false
        recheckAfterMillis = 0
        _state.value = EntitlementState.Locked("AI is locked — sign in with your Tordetia account to activate it on this device.")
    }

    // --- remote ---

    private sealed interface Validation {
        data class Valid(val email: String?) : Validation
        data object Invalid : Validation
        data object Unreachable : Validation
    }

    private suspend fun validate(key: String): Validation = try {
        val (url, anon) = supabase()
        val body = JSON.encodeToString(ValidateRequest.serializer(), ValidateRequest(p_key = key))
        client.newCall(
            Request.Builder()
                .url("$url/rest/v1/rpc/validate_tordetia_key")
                .header("apikey", anon)
                .header("Content-Type", "application/json")
                .post(body.toRequestBody(JSON_MEDIA))
                .build(),
        ).execute().use { res ->
            if (!res.isSuccessful) return@use Validation.Unreachable // RPC error -> don't lock out
            // Malformed/empty body reads as "can't tell" (Unreachable), never a false Invalid that
            // would clear the stored key. Only an explicit valid=false clears the key.
            val parsed = parseValidationBody(res.body?.string().orEmpty())
            when {
                parsed == null -> Validation.Unreachable
                parsed.valid -> Validation.Valid(email = parsed.email?.takeIf { it.isNotBlank() })
                else -> Validation.Invalid
            }
        }
    } catch (_: Exception) {
        Validation.Unreachable
    }

    @Serializable
    private data class ValidateRequest(val p_key: String)

    private suspend fun supabase(): Pair<String, String> {
        val settings = settingsRepository.settings.first()
        val url = settings.supabaseUrl.trim().trimEnd('/')
        val key = settings.supabaseAnonKey.trim()
        if (url.isEmpty() || key.isEmpty()) {
            throw IOException("Supabase isn't configured — set the project URL and anon key in Settings.")
        }
        return url to key
    }

    // --- key storage ---

    private suspend fun storeKey(key: String, email: String) {
        entitlementDataStore.edit { it[KEY_KEY] = key; it[KEY_EMAIL] = email }
    }

    private suspend fun storeEmail(email: String?) {
        if (email.isNullOrBlank()) return
        entitlementDataStore.edit { it[KEY_EMAIL] = email }
    }

    private suspend fun clearKey() {
        entitlementDataStore.edit { it.remove(KEY_KEY); it.remove(KEY_EMAIL) }
    }

    private suspend fun storedKey(): KeyStore? {
        val prefs = entitlementDataStore.data.first()
        val raw = prefs[KEY_KEY] ?: return null
        val key = sanitizeKey(raw)
        if (key.isBlank()) return null // treat a persisted-but-blank value as "no key"
        return KeyStore(key, prefs[KEY_EMAIL].orEmpty())
    }

    /** Normalizes a raw key: trims it and unwraps a JSON-quoted string. */
    private fun sanitizeKey(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        return runCatching { JSON.decodeFromString(String.serializer(), trimmed) }
            .getOrElse { trimmed.trim('"') }
            .trim()
    }

    private data class KeyStore(val key: String, val email: String)
}
