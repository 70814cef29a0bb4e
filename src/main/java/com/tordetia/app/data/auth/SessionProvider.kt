package com.tordetia.app.data.auth

import com.tordetia.app.data.settings.ProfileRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signed-in account's current session for calls to the Tordetia server. An expired access
 * token is refreshed through [auth] and the rotated tokens are saved to [profile]. One refresh
 * runs at a time: PlanRepository, CloudBackup and the key gate all ask, and a refresh token may
 * only be spent once.
 */
class SessionProvider(
    private val profile: ProfileRepository,
    private val auth: AuthRepository,
    /** Current time in epoch milliseconds. */
    private val now: () -> Long = System::currentTimeMillis,
) {
    data class Session(val userId: String, val email: String, val accessToken: String)

    sealed interface Result {
        /** Nobody is signed in on this device. */
        data object SignedOut : Result

        /** Signed in, but no usable session right now; [offline] when the server can't be reached. */
        data class Unavailable(val message: String, val offline: Boolean) : Result

        data class Ok(val session: Session) : Result
    }

    private val mutex = Mutex()

    suspend fun current(): Result = mutex.withLock {
        // Read inside the lock, so a caller that waited sees the tokens the refresh before it saved.
        val p = profile.profile.first()
        if (!p.signedIn) return@withLock Result.SignedOut
        val userId = Jwt.subject(p.authToken)
        val expiresAt = Jwt.expiresAt(p.authToken)
        // A token that expires within the minute is refreshed now rather than failing mid-call.
        if (userId != null && expiresAt != null && expiresAt - EXPIRY_MARGIN_MS > now()) {
            return@withLock Result.Ok(Session(userId, p.email, p.authToken))
        }
        if (p.refreshToken.isBlank()) {
            return@withLock Result.Unavailable("Your sign-in has expired — sign out and back in.", offline = false)
        }
        when (val refreshed = auth.refreshSession(p.refreshToken)) {
            is AuthResult.Success -> {
                profile.saveTokens(refreshed.token, refreshed.refreshToken)
                val id = Jwt.subject(refreshed.token)
                    ?: return@withLock Result.Unavailable("The Tordetia server sent a sign-in Tordetia couldn't read.", offline = false)
                Result.Ok(Session(id, refreshed.user.email.ifBlank { p.email }, refreshed.token))
            }
            is AuthResult.Error -> Result.Unavailable(refreshed.message, refreshed.offline)
        }
    }

    private companion object {
        const val EXPIRY_MARGIN_MS = 60_000L
    }
}
