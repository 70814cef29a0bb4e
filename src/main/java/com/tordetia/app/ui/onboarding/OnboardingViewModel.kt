package com.tordetia.app.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.auth.AuthRepository
import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.data.auth.AuthUser
import com.tordetia.app.data.auth.EntitlementRepository
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.settings.ProfileRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.sync.CloudBackup
import com.tordetia.app.util.DeviceInfo

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Drives onboarding: welcome → walkthrough → profile (name/role) → exam board
 * → optional account.
 *
 * Sign-in is optional — a skipped account still saves the exam profile and
 * completes onboarding.
 *
 * If the user taps **Forgot password?** on the Sign-in tab, the auth panel
 * swaps to an in-place wizard so they can reset without leaving onboarding:
 * request OTP → enter code + new password. On success the resulting
 * [AuthResult.Success] is persisted like a regular sign-in (token + onboarding
 * completed) so the user lands straight in the app.
 */
class OnboardingViewModel(
    private val profileRepo: ProfileRepository,
    private val authRepo: AuthRepository,
    private val entitlement: EntitlementRepository,
    private val settingsRepo: SettingsRepository,
    private val cloudBackup: CloudBackup? = null,
    /** App-scoped runner so a screen teardown can't cancel the post-sign-in work
     *  mid-flight. Optional. */
    private val appScope: kotlinx.coroutines.CoroutineScope? = null,
    /** Plan → entitlement loader run after sign-in. */
    private val plans: PlanRepository? = null,
) : ViewModel() {

    /** Current page index over the onboarding pages; only the VM mutates it. */
    internal var pageIndex by mutableStateOf(0)

    /** The effective exam board — "Other" swaps it for the typed [customBoard]. */
    val effectiveBoard: String
        get() = if (examBoard == "Other") customBoard.trim() else examBoard

    /** Display name; an empty one falls back to the email prefix on submit. */
    var name by mutableStateOf("")
    /** Chosen avatar emoji, saved to the profile on finish. */
    var avatar by mutableStateOf("🦊")
    var role by mutableStateOf("")
    var customRole by mutableStateOf("")
    /** The specific exam board, shown only for GCSE / A-Level. */
    var examBoard by mutableStateOf("")
    /** The typed board name when [examBoard] is "Other". */
    var customBoard by mutableStateOf("")
    /** Saved to the settings alongside the exam board. Off by default. */
    var apEnabled by mutableStateOf(false)
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    /** Register (new account) vs sign-in for the optional account step. */
    var isRegister by mutableStateOf(true)
    /** The (optional) account panel's 13+ consent tick. */
    var ageConfirmed by mutableStateOf(false)
    var authLoading by mutableStateOf(false)
    var authError by mutableStateOf<String?>(null)
    private var authUser: AuthUser? = null

    /**
     * True when onboarding was entered only to create/sign into an account
     * after setup was already finished. Jumps straight to the sign-in/register
     * step and leaves the saved exam profile alone.
     */
    var accountOnly by mutableStateOf(false)
        private set

    /**
     * Enter the account-only flow, prefilling the existing profile's name and
     * avatar and landing on the auth step. [register] picks the Register vs
     * Sign-in tab.
     */
    fun startAccountOnly(register: Boolean) {
        viewModelScope.launch {
            val p = profileRepo.profile.first()
            name = p.displayName
            avatar = p.avatar.ifBlank { "🦊" }
            isRegister = register
            accountOnly = true
            // Auth is always the last entry in pageAt's list, so pageCount - 1 reaches it whether
            // or not the board step is shown.
            pageIndex = pageCount - 1   // land on the auth page, skip the profile pages
        }
    }

    /** Total pages: welcome → each value-walkthrough slide → personalise
     *  (name/avatar/role) → exam depth (only for GCSE/A-Level) → account last. */
    internal val pageCount: Int get() = 1 + WALKTHROUGH_PAGES.size + 1 +
        (if (showBoardStep) 1 else 0) + 1

    /** The single source of truth for the page at [index], in paging order;
     *  out-of-range indexes are clamped. */
    internal fun pageAt(index: Int): OnboardPage {
        val pages = buildList {
            add(OnboardPage.Welcome)
            WALKTHROUGH_PAGES.forEach { add(OnboardPage.Feature(it)) }
            add(OnboardPage.Role)
            if (showBoardStep) add(OnboardPage.Board)
            add(OnboardPage.Auth)
        }
        // Clamping matters because the page list shrinks when the role leaves GCSE / A-Level. With
        // 3 walkthrough slides there are 7 pages (0..6) for GCSE and 6 otherwise, so a stale index
        // 6 still resolves to Auth.
        return pages[index.coerceIn(pages.indices)]
    }

    internal fun nextPage() {
        // Stops at the Auth page; there is no page beyond it.
        pageIndex = (pageIndex + 1).coerceAtMost(pageCount - 1)
    }

    internal fun previousPage() {
        // Stops at Welcome.
        pageIndex = (pageIndex - 1).coerceAtLeast(0)
    }

    /**
     * The exam board page only appears for GCSE / A-Level. Other roles pass
     * straight through.
     */
    val showBoardStep: Boolean get() = role == "GCSE" || role == "A-Level"

    fun submit(onDone: () -> Unit) {
        // authLoading is set before the coroutine starts, so a second tap while a request is in
        // flight returns here and does not send a duplicate login or register.
        if (authLoading) return
        authLoading = true
        authError = null
        // "Other" swaps in the typed role, trimmed.
        val effectiveRole = if (role == "Other") customRole.trim() else role
        // Takes the part of the email before the first "@", or the whole email if it has none.
        val displayName = name.trim().ifEmpty { email.substringBefore("@") }
        viewModelScope.launch {
            // Persist the chosen board + toggle into the settings, except in the
            // account-only flow, where the existing exam profile is kept.
            if (!accountOnly) saveExamProfile()
            val result = if (!isRegister) {
                authRepo.login(email, password)
            } else {
                authRepo.register(email, password, displayName, effectiveRole)
            }
            when (result) {
                is AuthResult.Error -> {
                    authError = result.message
                    authLoading = false
                }

                is AuthResult.Success -> {
                    authUser = result.user
                    // A non-blank name from the server wins over the locally typed or derived one.
                    val userName = result.user.displayName.ifBlank { displayName }
                    profileRepo.saveAuth(result.token, result.refreshToken, result.user.email, userName, result.user.education)
                    profileRepo.completeOnboarding(userName, avatar)                               // mark onboarding done → app opens
                    // Post-sign-in tasks run on the app-scoped runner so a
                    // navigation teardown can't cancel them: plans first, then the
                    // cloud backup. Fire-and-forget (the app opens now).
                    appScope?.launch { plans?.onSignedIn(); cloudBackup?.onSignedIn() }
                    // Unlike the tasks above, this runs on viewModelScope, so clearing the
                    // ViewModel after onDone cancels it.
                    recordSignIn(result.token)
                    authLoading = false
                    // authLoading is reset before onDone so the state is settled when the caller
                    // navigates away.
                    onDone()
                }
            }
        }
    }

    /** Fire-and-forget manual-sign-in audit entry with this device's id and model. */
    private fun recordSignIn(token: String) {
        viewModelScope.launch {
            authRepo.logSignin(token, DeviceInfo.id(), DeviceInfo.model, null, null, null)
        }
    }

    /** Continue as guest (no sign-in): still save the exam profile chosen on the
     *  board page; in the account-only flow, leave the existing profile alone
     *  and just close back. */
    fun skipAuth(onDone: () -> Unit) {
        // In the account-only flow, nothing is saved and completeOnboarding is not called, because
        // setup was already finished.
        if (accountOnly) { onDone(); return }
        viewModelScope.launch {
            saveExamProfile()
            // There is no email to fall back on here, so a blank name becomes the fixed default.
            val s = name.trim().ifEmpty { "Tordetia User" }
            profileRepo.completeOnboarding(s, avatar)
            // Clears any stored entitlement, since a guest has no account to back it.
            entitlement.forget()  // no account yet
            onDone()
        }
    }

    // ---- Forgot-password wizard (in-place on the auth panel) ----

    /**
     * Whether the auth panel is showing the forgot-password wizard in place of
     * the normal sign-in / register buttons. [startForgot] flips this on;
     * [cancelForgot] flips it off.
     */
    var forgotActive by mutableStateOf(false)
        private set

    /** Wizard step: 0 = enter email, 1 = enter code + new password. */
    var forgotStage by mutableStateOf(0)
        private set

    var forgotEmail by mutableStateOf("")
    var forgotCode by mutableStateOf("")
    var forgotNewPassword by mutableStateOf("")
    var forgotLoading by mutableStateOf(false)
        private set
    var forgotError by mutableStateOf<String?>(null)
    var forgotInfo by mutableStateOf<String?>(null)
        private set

    /**
     * Open the forgot-password wizard, prefilling the email if the user already
     * typed one on the sign-in tab.
     */
    fun startForgot() {
        forgotActive = true
        forgotStage = 0
        // Copies the sign-in email once. Later edits to either field do not sync.
        forgotEmail = email
        forgotCode = ""
        forgotNewPassword = ""
        forgotError = null
        forgotInfo = null
    }

    /**
     * Close the forgot-password wizard and return to the normal sign-in UI.
     */
    fun cancelForgot() { forgotActive = false }

    /**
     * Stage 0 → 1: request the reset code. On success we advance to the
     * code-entry stage; on failure the error is shown and the stage stays.
     */
    fun requestReset() {
        // A blank email is ignored silently, with no error set.
        if (forgotLoading || forgotEmail.isBlank()) return
        forgotLoading = true
        forgotError = null
        forgotInfo = null
        viewModelScope.launch {
            authRepo.requestPasswordReset(forgotEmail)
                .onSuccess {
                    forgotStage = 1
                    forgotInfo = "We sent a 6-digit code to your email."
                }
                .onFailure {
                    forgotError = it.message ?: "Couldn't send the code — try again."
                }
            // Runs after either branch, so the button re-enables on success and on failure.
            forgotLoading = false
        }
    }

    /**
     * Stage 1 → done: verify the OTP + set the new password. On success, mirror
     * [submit]'s post-success behaviour: persist the session, mark onboarding
     * done, run the plan + cloud-backup sign-in tasks on the app scope, record
     * a manual sign-in, and call [onDone] so the caller routes into the app.
     */
    fun confirmReset(onDone: () -> Unit) {
        if (forgotLoading) return
        // Checked locally before any network call. "abc12" (5 characters) is rejected. The code
        // itself is not checked here.
        if (forgotNewPassword.length < 6) {
            forgotError = "Use at least 6 characters for the new password."
            return
        }
        forgotLoading = true
        forgotError = null
        viewModelScope.launch {
            when (val result = authRepo.verifyOtpAndSetPassword(forgotEmail, forgotCode, forgotNewPassword)) {
                is AuthResult.Error -> {
                    forgotError = result.message
                    forgotLoading = false
                }

                is AuthResult.Success -> {
                    // Re-use the register/login post-success wiring so the
                    // forgot path lands the user in the app the same way.
                    val effectiveRole = if (role == "Other") customRole.trim() else role
                    // Falls back to the email returned by the server, not the one typed on the
                    // sign-in tab.
                    val displayName = name.trim().ifEmpty { result.user.email.substringBefore("@") }
                    if (!accountOnly) saveExamProfile()
                    val userName = result.user.displayName.ifBlank { displayName }
                    // Unlike submit, a blank education from the server falls back to the locally
                    // chosen role.
                    val education = result.user.education.ifBlank { effectiveRole }
                    profileRepo.saveAuth(result.token, result.refreshToken, result.user.email, userName, education)
                    profileRepo.completeOnboarding(userName, avatar)
                    appScope?.launch { plans?.onSignedIn(); cloudBackup?.onSignedIn() }
                    recordSignIn(result.token)
                    // Closes the wizard before routing, so the auth panel is back in its normal
                    // state if it is shown again.
                    forgotActive = false
                    forgotLoading = false
                    onDone()
                }
            }
        }
    }

    /** Persist the exam profile chosen on the board page, keeping the other
     *  settings as they are. Called by [submit], [skipAuth] and [confirmReset]. */
    private suspend fun saveExamProfile() {
        // Read-modify-write: only the board and AP toggle change, and every other setting is
        // copied through.
        val current = settingsRepo.settings.first()
        settingsRepo.save(
            current.copy(
                examBoard = effectiveBoard,
                apEnabled = apEnabled,
            ),
        )
    }

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Every request builds an OnboardingViewModel, so the cast holds only when
                // modelClass is that class.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
                    OnboardingViewModel(app.profile, app.auth, app.entitlement, app.settings, app.cloudBackup, app.applicationScope, app.plans) as T
            }
    }
}
