/*
 * Runs AuthRepository, SessionProvider and EntitlementRepository against LocalAccountService,
 * which setUp points the settings at before each test. The first test covers registering, signing
 * in and out, and how the AI key gate follows the session. The second covers an expired token
 * refreshed once under two concurrent callers, then an offline failure. The third covers a
 * password reset code, then account deletion revoking the stored key. Signing in means logging in
 * and saving the tokens into the profile, which is what SessionProvider reads.
 */
package com.tordetia.app.data.auth

import com.tordetia.app.data.settings.ProfileRepository
import com.tordetia.app.data.settings.SettingsRepository
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AccountServiceTest {
    init {
        // Set before the properties below are initialised, so the repositories are built with the
        // temporary home in place.
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-auth").toString())
    }

    private val service = LocalAccountService()
    private val settings = SettingsRepository()
    private val profile = ProfileRepository()
    private val auth = AuthRepository(settings)
    private val sessions = SessionProvider(profile, auth)

    @BeforeTest
    fun setUp() = runBlocking<Unit> {
        // Clears any sign-in left by an earlier test before the service is pointed at.
        profile.wipeAll()
        service.pointAt(settings)
    }

    @AfterTest
    fun tearDown() = service.close()

    private suspend fun signIn(email: String, password: String): AuthResult.Success {
        // Login alone does not sign in: sessions.current() stays SignedOut after register until
        // the tokens are saved into the profile.
        val s = auth.login(email, password) as AuthResult.Success
        profile.saveAuth(s.token, s.refreshToken, s.user.email, s.user.displayName, s.user.education)
        return s
    }

    @Test
    fun registerSignInAndSignOutOpenAndCloseTheGate() = runBlocking<Unit> {
        val gate = EntitlementRepository(settings, profile, auth, sessions)
        // forget clears any stored key, so no key from an earlier run is kept for the checks
        // below.
        gate.forget()
        val reg = auth.register("ada@example.com", "secret1", "Ada", "GCSE") as AuthResult.Success
        assertEquals(AuthUser("ada@example.com", "Ada", "GCSE"), reg.user)
        assertEquals("User already registered", (auth.register("ada@example.com", "other12", "", "") as AuthResult.Error).message)
        assertEquals("Invalid login credentials", (auth.login("ada@example.com", "wrong12") as AuthResult.Error).message)
        assertEquals(SessionProvider.Result.SignedOut, sessions.current())
        assertFalse(gate.tryUnlock())

        // The address is given with a leading space and capitals, yet the session below holds the
        // lower-case form.
        val signed = signIn(" ADA@example.com", "secret1")
        assertTrue(profile.profile.first().signedIn)
        val session = (sessions.current() as SessionProvider.Result.Ok).session
        assertEquals(SessionProvider.Session(Jwt.subject(signed.token)!!, "ada@example.com", signed.token), session)
        // The AI key gate mints a key from the session; the service validates it.
        val fresh = EntitlementRepository(settings, profile, auth, sessions)
        assertTrue(fresh.tryUnlock())
        assertEquals(EntitlementState.Unlocked("ada@example.com"), fresh.state.value)
        assertTrue(fresh.currentKey()!!.startsWith("tdk_"))

        // Signing out clears the profile tokens and the gate's key; after both, no session and no
        // key remain.
        profile.clearAuth()
        fresh.forget()
        assertEquals(SessionProvider.Result.SignedOut, sessions.current())
        assertFalse(fresh.tryUnlock())
        assertNull(fresh.currentKey())

        // No account service set: refused here, nothing is sent.
        settings.save(settings.settings.first().copy(supabaseAnonKey = " "))
        assertEquals(AuthResult.Error("Tordetia's server isn't configured."), auth.login("ada@example.com", "secret1"))
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheRotatedTokensSaved() = runBlocking<Unit> {
        auth.register("bo@example.com", "secret1", "Bo", "A-Level")
        // A negative TTL issues an access token that is already 120 seconds expired; going back to
        // 3600 makes the refreshed token valid.
        service.server.accessTtlSeconds = -120
        val stale = signIn("bo@example.com", "secret1")
        service.server.accessTtlSeconds = 3600

        // Two callers at once: one refresh, and both get its session.
        val a = async(Dispatchers.IO) { sessions.current() }
        val b = async(Dispatchers.IO) { sessions.current() }
        val first = (a.await() as SessionProvider.Result.Ok).session
        assertEquals(first, (b.await() as SessionProvider.Result.Ok).session)
        assertNotEquals(stale.token, first.accessToken)
        val saved = profile.profile.first()
        assertEquals(first.accessToken, saved.authToken)
        assertNotEquals(stale.refreshToken, saved.refreshToken)
        // The old refresh token was spent once, so the service refuses it now.
        assertIs<AuthResult.Error>(auth.refreshSession(stale.refreshToken))

        // Expired again with the service gone: unavailable and offline, still signed in.
        service.server.accessTtlSeconds = -120
        signIn("bo@example.com", "secret1")
        // With the service stopped, the refresh fails: the result is Unavailable with offline set,
        // while the profile stays signed in.
        service.server.stop()
        val down = sessions.current()
        assertIs<SessionProvider.Result.Unavailable>(down)
        assertTrue(down.offline)
        assertTrue(profile.profile.first().signedIn)
    }

    @Test
    fun passwordResetWithACodeThenAccountDeletion() = runBlocking<Unit> {
        auth.register("cy@example.com", "secret1", "Cy", "")
        assertTrue(auth.requestPasswordReset("cy@example.com").isSuccess)
        // The service records the code it issued for each address, so the test can read it without
        // a mail step.
        val code = service.codes.getValue("cy@example.com")
        assertEquals("Token has expired or is invalid", (auth.verifyOtpAndSetPassword("cy@example.com", "000000", "better1") as AuthResult.Error).message)
        val reset = auth.verifyOtpAndSetPassword("cy@example.com", code, "better1") as AuthResult.Success
        assertEquals("cy@example.com", reset.user.email)
        assertIs<AuthResult.Error>(auth.login("cy@example.com", "secret1"))
        // A code works once.
        assertIs<AuthResult.Error>(auth.verifyOtpAndSetPassword("cy@example.com", code, "again12"))
        signIn("cy@example.com", "better1")
        val gate = EntitlementRepository(settings, profile, auth, sessions)
        gate.forget()
        assertTrue(gate.tryUnlock())

        // Deletes the account using the access token returned by the reset.
        assertTrue(auth.deleteAccount(reset.token).isSuccess)
        assertIs<AuthResult.Error>(auth.login("cy@example.com", "better1"))
        // The stored key is revoked with the account: a fresh check clears it and locks the gate.
        val after = EntitlementRepository(settings, profile, auth, sessions)
        assertFalse(after.tryUnlock())
        assertNull(after.currentKey())
        assertIs<EntitlementState.Locked>(after.state.value)
    }
}
