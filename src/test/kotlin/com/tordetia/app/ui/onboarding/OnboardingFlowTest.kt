/*
 * Tests onboarding's account step through OnboardingViewModel and OnboardingScreen, with a
 * LocalAccountService pointed at the shared app's settings. Before each test the profile is wiped,
 * the plan state is signed out and the entitlement is forgotten; afterwards the service is closed.
 * submit, confirmReset and skipAuth report success through a finish callback. finish() runs such a
 * call on Dispatchers.Main and waits on a deferred that the callback completes. waitFor polls
 * state that the view model sets asynchronously.
 */
package com.tordetia.app.ui.onboarding

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.data.auth.EntitlementState
import com.tordetia.app.data.auth.LocalAccountService
import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.ui.UiTestKit.app
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Onboarding's account step against the account-service stand-in, through the app's container. */
class OnboardingFlowTest {
    /**
     * Holds the accounts and the reset codes that the tests read back; closed in tearDown.
     */
    private val service = LocalAccountService()

    @BeforeTest
    fun setUp() = runBlocking {
        app.profile.wipeAll()
        app.plans.onSignedOut()
        app.entitlement.forget()
        service.pointAt(app.settings)
    }

    @AfterTest
    fun tearDown() = service.close()

    /**
     * Builds a fresh view model over the app's shared parts on each call, so the guest below
     * starts with none of the earlier fields set.
     */
    private fun viewModel() = OnboardingViewModel(
        app.profile, app.auth, app.entitlement, app.settings, app.cloudBackup, app.applicationScope, app.plans,
    )

    /**
     * Checks every 20 ms and throws TimeoutCancellationException after 10 s.
     */
    private suspend fun waitFor(check: suspend () -> Boolean) = withTimeout(10_000) { while (!check()) delay(20) }

    /** Runs [action] on the UI thread with a finish callback, and waits for that callback. */
    private suspend fun finish(action: (() -> Unit) -> Unit) {
        // Completed only when the callback runs, so an action that never finishes times out after
        // 10 s.
        val done = CompletableDeferred<Unit>()
        withContext(Dispatchers.Main) { action { done.complete(Unit) } }
        withTimeout(10_000) { done.await() }
    }

    @Test
    fun registeringFinishesOnboardingAndSignsIn() = runBlocking<Unit> {
        val vm = viewModel()
        // Set before reading the pages: with it the list is Welcome, three feature pages, Role,
        // Board and Auth, seven in all.
        vm.role = "GCSE"
        assertEquals(
            listOf(OnboardPage.Welcome, OnboardPage.Feature(WALKTHROUGH_PAGES[0]), OnboardPage.Feature(WALKTHROUGH_PAGES[1]),
                OnboardPage.Feature(WALKTHROUGH_PAGES[2]), OnboardPage.Role, OnboardPage.Board, OnboardPage.Auth),
            (0 until vm.pageCount).map { vm.pageAt(it) },
        )
        vm.examBoard = "Other"
        // The spaces around the custom board are trimmed before it is saved, as the settings check
        // after registering shows.
        vm.customBoard = " Cambridge "
        vm.apEnabled = true

        // A wrong password stays on the step with the service's message.
        vm.isRegister = false
        vm.email = "gia@example.com"
        vm.password = "secret1"
        // The callback throws if it is ever called, so a sign-in that went through would fail the
        // test.
        withContext(Dispatchers.Main) { vm.submit { error("signed in without an account") } }
        // authError is read only after loading drops, because submit finishes asynchronously.
        waitFor { !vm.authLoading }
        assertEquals("Invalid login credentials", vm.authError)

        // The same email and password now register, and the finish callback is awaited.
        vm.isRegister = true
        finish { done -> vm.submit(done) }
        val p = app.profile.profile.first()
        assertTrue(p.signedIn && p.onboardingComplete)
        // No name typed: the email's prefix; the role goes to the account.
        assertEquals(listOf("gia", "gia@example.com", "GCSE"), listOf(p.displayName, p.email, p.education))
        assertEquals("Cambridge" to true, app.settings.settings.first().let { it.examBoard to it.apEnabled })
        // The plan is checked right after sign-in, and the app counts the user as signed in.
        waitFor { app.plans.state.value.signedIn && app.signedIn.value }
        // requireAccount returns true once the app counts the user as signed in.
        assertTrue(app.entitlements.requireAccount())
    }

    @Test
    fun passwordResetFromTheGateSignsInAndGuestsStaySignedOut() = runBlocking<Unit> {
        // The account is created directly through auth, so sign-in from the gate has one to find.
        assertIs<AuthResult.Success>(app.auth.register("hal@example.com", "secret1", "Hal", "A-Level"))
        val vm = viewModel()
        // startAccountOnly jumps straight to the Auth page in sign-in mode, skipping the
        // walkthrough.
        withContext(Dispatchers.Main) { vm.startAccountOnly(register = false) }
        waitFor { vm.accountOnly && vm.pageAt(vm.pageIndex) == OnboardPage.Auth }
        assertEquals(OnboardPage.Auth, vm.pageAt(vm.pageIndex))
        assertFalse(vm.isRegister)

        vm.email = "hal@example.com"
        // startForgot copies the typed email into forgotEmail.
        vm.startForgot()
        assertEquals("hal@example.com", vm.forgotEmail)
        withContext(Dispatchers.Main) { vm.requestReset() }
        // Stage 1 means a code was sent and the code and new-password fields are in use.
        waitFor { vm.forgotStage == 1 }
        // getValue throws if the service holds no code for this email.
        vm.forgotCode = service.codes.getValue("hal@example.com")
        vm.forgotNewPassword = "abc12"
        // A 5-character password is refused synchronously with a message, and the callback must
        // not run.
        vm.confirmReset { error("a 5-character password went through") }
        assertEquals("Use at least 6 characters for the new password.", vm.forgotError)

        vm.forgotNewPassword = "better1"
        // Seven characters pass; the reset signs in and keeps the name and education given at
        // registration.
        finish { done -> vm.confirmReset(done) }
        val p = app.profile.profile.first()
        assertTrue(p.signedIn)
        assertEquals("Hal" to "A-Level", p.displayName to p.education)
        assertFalse(vm.forgotActive)
        // Logging in with the new password shows that the reset changed it.
        assertIs<AuthResult.Success>(app.auth.login("hal@example.com", "better1"))

        // A guest finishes onboarding without an account; the AI key gate stays locked.
        app.profile.wipeAll()
        val guest = viewModel()
        finish { done -> guest.skipAuth(done) }
        val g = app.profile.profile.first()
        assertTrue(g.onboardingComplete)
        assertFalse(g.signedIn)
        assertEquals("Tordetia User", g.displayName)
        assertIs<EntitlementState.Locked>(app.entitlement.state.value)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun switchingTheAccountTabClearsTheLastError() = UiTestKit.mainHere { runComposeUiTest {
        val vm = viewModel()
        setContent { UiTestKit.Screen { OnboardingScreen({}, "signin", vm) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("I have an account").fetchSemanticsNodes().isNotEmpty() }
        // The error is set straight on the view model, then the switch to the register tab must
        // clear it.
        vm.authError = "Invalid login credentials"
        onNodeWithText("Invalid login credentials").assertExists()
        onNodeWithText("Create account").performClick()
        onNodeWithText("Invalid login credentials").assertDoesNotExist()
    } }
}
