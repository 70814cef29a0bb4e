/*
 * Checks that ProfileRepository keeps onboarding data across sign-in and sign-out, storing under a
 * temporary tordetia.home set in init before the repository is built.
 */
package com.tordetia.app.data.settings

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class ProfileRepositoryTest {
    init {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-profile").toString())
    }

    @Test
    fun onboardingSignInAndSignOutKeepTheProfile() = runBlocking {
        val repo = ProfileRepository()
        repo.wipeAll()
        repo.completeOnboarding(" Sam ", " ")
        repo.saveAuth("tok", "ref", "s@x.test", "  ", "GCSE")
        repo.saveTokens("tok2", "")
        var p = repo.profile.first()
        // The name is trimmed, the blank avatar falls back to DEFAULT_AVATAR, the blank display
        // name in saveAuth keeps "Sam", and the empty refresh token in saveTokens keeps "ref"
        // while the access token becomes "tok2".
        assertEquals(UserProfile("Sam", ProfileRepository.DEFAULT_AVATAR, "s@x.test", "GCSE", "tok2", "ref", true), p)

        // clearAuth ends only the sign-in; the name and the onboarding flag stay.
        repo.clearAuth()
        p = repo.profile.first()
        assertFalse(p.signedIn)
        assertTrue(p.onboardingComplete && p.displayName == "Sam")
    }
}
