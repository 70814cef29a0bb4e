package com.tordetia.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.Appearance
import com.tordetia.app.data.auth.AuthRepository
import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.data.auth.EntitlementRepository
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.AppSettings
import com.tordetia.app.data.settings.ProfileRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.sync.BackupCodec
import com.tordetia.app.data.sync.CloudBackup
import com.tordetia.app.data.sync.LibraryArchive
import com.tordetia.app.data.sync.LibraryRestore
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.llm.LlmManager
import com.tordetia.app.llm.LlmSettings
import com.tordetia.app.llm.LlmStatus
import com.tordetia.app.platform.AppDirs
import com.tordetia.app.util.DeviceInfo
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val profileRepository: ProfileRepository,
    internal val authRepository: AuthRepository,
    private val entitlement: EntitlementRepository,
    internal val app: TordetiaApp,
    private val repository: NoteRepository,
    private val llmManager: LlmManager? = null,
) : ViewModel() {

    // Profile
    var displayName by mutableStateOf("")
    var avatar by mutableStateOf("🦊")

    // Tordetia AI
    var baseUrl by mutableStateOf("https://backend.example/functions/v1/elevate")
    var apiKey by mutableStateOf("")
    var model by mutableStateOf("gemini-3.6-flash")
    var systemPrompt by mutableStateOf(SettingsRepository.DEFAULT_SYSTEM_PROMPT)
    var autoElevate by mutableStateOf(true)
    var examBoard by mutableStateOf("")   // preset name, "Other", or blank
    var customBoard by mutableStateOf("")
    var apEnabled by mutableStateOf(false)

    /** Whether the persisted settings have been read into the fields yet. */
    var loaded by mutableStateOf(false)
        private set

    // Supabase account
    var supabaseUrl by mutableStateOf("https://backend.example")
    var supabaseAnonKey by mutableStateOf("")

    // Paper appearance
    var paperStyle by mutableStateOf("PLAIN")
    var paperTone by mutableStateOf("SHEET")

    // App appearance
    var appearance by mutableStateOf("DARK")

    // Motion
    private var _reducedMotion by mutableStateOf(false)

    /**
     * Readable everywhere, written only inside this class through updateReducedMotion or the
     * initial load.
     */
    var reducedMotion: Boolean
        get() = _reducedMotion
        private set(value) {
            _reducedMotion = value
        }

    // Auth (derived from profile)
    var authEmail by mutableStateOf("")
    var authLoggedIn by mutableStateOf(false)

    // Unlock dialog
    var showUnlockDialog by mutableStateOf(false)
    var unlockEmail by mutableStateOf("")
    var unlockPassword by mutableStateOf("")
    var unlockError by mutableStateOf<String?>(null)
    var unlockLoading by mutableStateOf(false)

    /**
     * There is no replay or buffer, so a save notice emitted with no active collector is dropped.
     */
    private val _saved = MutableSharedFlow<Unit>()
    val saved: SharedFlow<Unit> = _saved.asSharedFlow()

    /** One-shot messages (deletion results, nudges) the screen shows as a snackbar. */
    internal val _snackbarEvent = MutableSharedFlow<String>()
    /**
     * Like saved, messages reach only collectors that are active at emit time.
     */
    val snackbarEvent: SharedFlow<String> = _snackbarEvent.asSharedFlow()

    /** Local engine state (Idle until the manager reports otherwise). */
    var llmStatus by mutableStateOf<LlmStatus>(LlmStatus.Idle)
        internal set

    /** On-device AI preferences. */
    var llmSettingsState by mutableStateOf(LlmSettings(enabled = true, selectedModelId = LlmCatalog.MATERIALS_3.id, null, null))
        internal set

    init {
        // Status and settings are mirrored only when a manager is present. Otherwise they keep
        // their initial values, and the local AI actions return immediately.
        llmManager?.let { llm ->
            viewModelScope.launch { llm.status.collect { llmStatus = it } }
            viewModelScope.launch { llm.settings.collect { llmSettingsState = it } }
        }
        viewModelScope.launch {
            val settings = settingsRepository.settings.first()
            baseUrl = settings.baseUrl
            apiKey = settings.apiKey
            model = settings.model
            systemPrompt = settings.systemPrompt
            autoElevate = settings.autoElevate
            // A stored board that is blank or one of the presets selects itself. Any other value
            // is a custom name, so it goes into customBoard and the picker shows "Other".
            // effectiveBoard reverses this on save.
            examBoard = if (settings.examBoard.isBlank() || settings.examBoard in SettingsRepository.EXAM_BOARDS) {
                settings.examBoard
            } else {
                customBoard = settings.examBoard
                "Other"
            }
            apEnabled = settings.apEnabled
            supabaseUrl = settings.supabaseUrl
            supabaseAnonKey = settings.supabaseAnonKey
            paperStyle = settings.paperStyle
            paperTone = settings.paperTone
            // The stored value goes through Appearance.resolve and is kept as the enum name, the
            // same form setAppearance saves.
            appearance = Appearance.resolve(settingsRepository.appearance.first()).name
            reducedMotion = settingsRepository.reducedMotion.first()
            val profile = profileRepository.profile.first()
            displayName = profile.displayName
            avatar = profile.avatar
            authEmail = profile.email
            authLoggedIn = profile.signedIn
            // Set last, so the screen can tell when every field above holds the persisted values.
            loaded = true
        }
    }

    // ── Appearance & motion ─────────────────────────────────────────────
    /** Applied live, persisted immediately. */
    fun setAppearance(value: Appearance) {
        appearance = value.name
        viewModelScope.launch { settingsRepository.saveAppearance(value.name) }
    }

    /** Reduced motion — the app-side override flipped in settings. */
    fun updateReducedMotion(reduced: Boolean) {
        _reducedMotion = reduced
        viewModelScope.launch { settingsRepository.saveReducedMotion(reduced) }
    }

    // ── On-device AI ────────────────────────────────────────────────────
    fun toggleLocalAi(on: Boolean) {
        val llm = llmManager ?: return
        viewModelScope.launch { llm.storeSetEnabled(on) }
    }

    fun selectLocalModel(id: String) {
        val llm = llmManager ?: return
        // Selection silently does nothing when the model isn't allowed by the entitlements.
        if (!app.entitlements.requireModel(id)) return
        viewModelScope.launch { llm.storeSelectModel(id) }
    }

    /** Download the model right here in Settings. */
    fun downloadLocalModel(id: String) {
        val llm = llmManager ?: return
        val model = LlmCatalog.byId(id) ?: return
        if (!app.entitlements.requireModel(id)) return
        // Check device RAM before committing to the download.
        val ramMb = llm.deviceRamMb()
        // The message divides by 1000 with integer division, so 3,500 MB of RAM reads as "~3GB".
        if (ramMb < model.minRamMb) {
            viewModelScope.launch {
                _snackbarEvent.emit(
                    "Not enough RAM — ${model.displayName} needs ~${model.minRamMb / 1000}GB, " +
                        "this device has ~${ramMb / 1000}GB. Try ${LlmCatalog.MATERIALS_1.displayName}.",
                )
            }
            return
        }
        // Both sizes are in whole MiB, and the download also needs 200 MB of headroom. A 1,500 MB
        // model therefore needs at least 1,700 MB free.
        val freeMb = AppDirs.files.usableSpace / (1024 * 1024)
        val needMb = model.sizeBytes / (1024 * 1024)
        if (freeMb < needMb + 200) {
            viewModelScope.launch {
                _snackbarEvent.emit("Not enough storage — needs ${needMb}MB free, you have ${freeMb}MB.")
            }
            return
        }
        // Run on the app-scoped background scope so the model keeps downloading
        // when the user navigates away from Settings.
        val scope = app?.applicationScope
        // Without the app scope, the download runs in viewModelScope and stops when this ViewModel
        // is cleared.
        if (scope != null) {
            scope.launch {
                llm.download(id)
                // The outcome comes from the shared status after download returns. Any state other
                // than Ready or Failed shows nothing.
                val s = llm.status.value
                if (s is LlmStatus.Ready)
                    _snackbarEvent.emit("Model downloaded — local AI is live and will preload on next start")
                else if (s is LlmStatus.Failed)
                    _snackbarEvent.emit(s.message)
            }
            viewModelScope.launch {
                _snackbarEvent.emit("Downloading ${model.displayName} — you can leave Settings, it keeps running")
            }
        } else {
            viewModelScope.launch {
                llm.download(id)
                // Same checks as above. Only the Ready message drops the preload note.
                val s = llm.status.value
                if (s is LlmStatus.Ready)
                    _snackbarEvent.emit("Model downloaded — local AI is live")
                else if (s is LlmStatus.Failed)
                    _snackbarEvent.emit(s.message)
            }
        }
    }

    /**
     * Prefills the signed-in email and never keeps an old password or error.
     */
    fun openUnlockDialog() {
        unlockEmail = authEmail
        unlockPassword = ""
        unlockError = null
        showUnlockDialog = true
    }

    fun closeUnlockDialog() {
        // Closing is ignored while a login is in flight, so the dialog stays until the result
        // arrives.
        if (unlockLoading) return
        showUnlockDialog = false
    }

    fun unlock(onDone: () -> Unit) {
        // Guards against a second submit while the first login is still pending.
        if (unlockLoading) return
        unlockLoading = true
        unlockError = null
        viewModelScope.launch {
            // The dialog stays open on Error and shows the message. unlockLoading is cleared on
            // both paths.
            when (val result = authRepository.login(unlockEmail, unlockPassword)) {
                is AuthResult.Success -> {
                    // Persist the session before anything else reads it.
                    profileRepository.saveAuth(
                        result.token,
                        result.refreshToken,
                        result.user.email,
                        result.user.displayName,
                        result.user.education,
                    )
                    // The AI key is minted in its own coroutine so it doesn't hold up closing the
                    // dialog.
                    viewModelScope.launch { entitlement.mint(result.token, result.user.email) }
                    authEmail = result.user.email
                    authLoggedIn = true
                    unlockLoading = false
                    showUnlockDialog = false
                    _snackbarEvent.emit("Signed in as ${result.user.email}")
                    // Post-sign-in side-effects in the background so they never block the unlock
                    // flow above: plans are notified first, and backup only after that call
                    // returns.
                    app.applicationScope.launch {
                        app.plans.onSignedIn()
                        app.cloudBackup.onSignedIn()
                    }
                    // Logs the successful sign-in with this device's id and model.
                    viewModelScope.launch {
                        authRepository.logSignin(result.token, DeviceInfo.id(), DeviceInfo.model, null, null, null)
                    }
                    onDone()
                }
                is AuthResult.Error -> {
                    unlockError = result.message
                    unlockLoading = false
                }
            }
        }
    }

    fun resetPrompt() {
        systemPrompt = SettingsRepository.DEFAULT_SYSTEM_PROMPT
    }

    /** The save button's enabled state: a "Save" that cannot save must be disabled,
        not silently ignored. True while a preset is picked, or Other has a name. */
    val boardSelectionValid: Boolean
        get() = examBoard.isNotEmpty() && (examBoard != "Other" || customBoard.isNotBlank())

    /** The board label to persist: the preset itself, or the cleaned custom name. */
    val effectiveBoard: String get() = if (examBoard == "Other") customBoard.trim() else examBoard

    /**
     * The API key and anon key are saved as typed, even when blank. The other text fields fall
     * back to their defaults.
     */
    fun save() {
        viewModelScope.launch {
            profileRepository.saveProfile(displayName, avatar)
            settingsRepository.save(
                AppSettings(
                    baseUrl = baseUrl.ifBlank { "https://backend.example/functions/v1/elevate" },
                    apiKey = apiKey,
                    // Blank fields fall back to the first-run defaults.
                    model = model.ifBlank { "gemini-3.6-flash" },
                    systemPrompt = systemPrompt.ifBlank { SettingsRepository.DEFAULT_SYSTEM_PROMPT },
                    autoElevate = autoElevate,
                    examBoard = effectiveBoard,
                    apEnabled = apEnabled,
                    supabaseUrl = supabaseUrl.ifBlank { "https://backend.example" },
                    supabaseAnonKey = supabaseAnonKey,
                    paperStyle = paperStyle,
                    paperTone = paperTone,
                ),
            )
            // Emitted only after both the profile and the settings writes have returned.
            _saved.emit(Unit)
        }
    }

    /**
     * Sign out locally: clears the session, entitlements, cloud backup and plan
     * state. The library stays on this device, and the notice says so.
     */
    fun logout(onDone: () -> Unit) {
        // The session, entitlements, cloud backup and plan are cleared in this order. The visible
        // signed-in state flips only after all of them return.
        viewModelScope.launch {
            profileRepository.clearAuth()
            entitlement.forget()
            app.cloudBackup.onSignedOut()
            app.plans.onSignedOut()
            authEmail = ""
            authLoggedIn = false
            _snackbarEvent.emit("Signed out. Your library stays on this computer.")
            onDone()
        }
    }

    /** True while the account-deletion request is in flight — the screen
        disables the destructive buttons so a double-tap can't double-wipe. */
    var deleting by mutableStateOf(false)
        private set

    /**
     * Permanently delete the account:
     *  1. ask the server to delete the account, and wipe locally only when
     *     that succeeds (or there is no session to delete with);
     *  2. wipe the local library;
     *  3. forget entitlements, the cloud backup, the plan and the profile.
     * Refuses while a subscription is active: deleting the account does not
     * cancel the subscription.
     */
    fun deleteAccount(onDeleted: () -> Unit) {
        // The flag is set before the coroutine starts, so a second tap returns at once instead of
        // starting a second deletion.
        if (deleting) return
        deleting = true
        viewModelScope.launch {
            // Deletion stops here while a subscription is active. Nothing has been touched yet, so
            // only the flag is reset.
            if (app.plans.refresh().subscribed) {
                deleting = false
                _snackbarEvent.emit(
                    "Cancel your Tordetia subscription first (Settings → Plan → Manage subscription), " +
                        "then delete your account.",
                )
                return@launch
            }
            // Refresh the session first; fall back to the stored token.
            val stored = profileRepository.profile.first()
            // With no refresh token, the stored token is used as-is. Any refresh result other than
            // Success also falls back to the stored token.
            val authToken: String =
                if (stored.refreshToken.isBlank()) {
                    stored.authToken
                } else {
                    when (val refreshed = authRepository.refreshSession(stored.refreshToken)) {
                        is AuthResult.Success -> {
                            // The refreshed pair is saved so later calls use the new session
                            // rather than the replaced one.
                            profileRepository.saveTokens(
                                refreshed.token,
                                refreshed.refreshToken,
                            )
                            refreshed.token
                        }
                        else -> stored.authToken
                    }
                }
            // The remote backup is removed only when there is a token to do it with. Its result is
            // not checked before the account deletion.
            if (authToken.isNotBlank()) {
                // Remove the cloud backup before the account itself.
                app.cloudBackup.deleteRemote()
            }
            // A blank token counts as success, so a device with no session goes straight to the
            // local wipe.
            val result = if (authToken.isBlank()) Result.success(Unit) else authRepository.deleteAccount(authToken)
            // On failure nothing local has been erased yet. Resetting the flag lets the user try
            // again.
            result.exceptionOrNull()?.let {
                deleting = false
                _snackbarEvent.emit(it.message ?: "Couldn't delete your account — try again.")
                return@launch
            }
            // Server confirmed deleted (or there was no session) — safe to erase.
            repository.wipeAll()
            entitlement.forget()
            app.cloudBackup.forget()
            app.plans.onSignedOut()
            profileRepository.wipeAll()
            authEmail = ""
            authLoggedIn = false
            deleting = false
            onDeleted()
        }
    }

    // ── Local backup & recovery ────────────────────────────────────────

    /** Local library backup / restore in flight. */
    var backupBusy by mutableStateOf(false)
        internal set

    /**
     * Export the library to the given file. The caller owns file naming and
     * destination; a cancelled picker passes null and this no-ops.
     */
    fun exportLibrary(target: File?) {
        // A null target (cancelled picker) or a backup/restore already running makes this a no-op.
        if (target == null || backupBusy) return
        backupBusy = true
        viewModelScope.launch {
            // Keep a ".zip" extension as given; otherwise append one.
            val outFile = if (target.extension.equals("zip", ignoreCase = true)) target else File(target.parentFile, "${target.name}.zip")
            val outcome = runCatching {
                LibraryArchive.exportTo(app.database, AppDirs.files, outFile)
            }
            backupBusy = false
            // Failures reach the user as a message, not a crash.
            outcome.fold(
                onSuccess = {
                    val sizeKb = runCatching { outFile.length() / 1024 }.getOrDefault(0L)
                    _snackbarEvent.emit(
                        outFile.name +
                            " saved to the folder you chose — the library and everything you've uploaded (" +
                            "$sizeKb KB). Keep it somewhere safe: it is yours, and Tordetia can't retrieve it.",
                    )
                },
                onFailure = {
                    _snackbarEvent.emit("Nothing was saved — the backup couldn't be written (${it.message ?: "try again"})")
                },
            )
        }
    }

    /**
     * Read a picked backup without applying it. Returns a description of the
     * backup, or a failure naming what's wrong with it.
     */
    suspend fun describeBackup(file: File): Result<String> = try {
        // Archives are inspected in full. Anything else is tried as the older notes-only format.
        if (LibraryArchive.isArchive(file)) {
            val counts = LibraryArchive.inspect(file, app.database)
            Result.success(counts.describe())
        } else {
            // Any decode failure is replaced by one readable message. The outer catch turns it
            // into Result.failure.
            val bundle = runCatching { BackupCodec.decode(file.readText()) }
                .getOrElse { throw IllegalArgumentException("That file isn't an Tordetia backup.") }
            Result.success(
                "${bundle.notebooks.size} notebooks and ${bundle.pages.size} pages " +
                    "(an older, notes-only backup: flashcards, goals and materials here stay as they are)",
            )
        }
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * Restore a picked backup into the local library. A failed restore says
     * nothing was applied, and a successful one says what it brought back.
     * Without a file, or while another backup runs, this just calls [onDone].
     */
    fun restoreLibrary(file: File?, onDone: () -> Unit) {
        // Both early exits still call onDone, so the caller's picker flow always finishes.
        val picked = file ?: return onDone()
        if (backupBusy) return onDone()
        backupBusy = true
        viewModelScope.launch {
            val outcome = runCatching {
                LibraryRestore.restore(app.database, AppDirs.files, picked)
            }
            val description = outcome.fold(
                onSuccess = { it.describe() },
                // What failed belongs in the message.
                onFailure = { "Nothing was restored: ${it.message ?: "that file couldn't be read"}" },
            )
            // Kicked after every restore attempt, success or failure, before the message is shown.
            app.memory.kick()
            _snackbarEvent.emit(description)
            // The busy flag is cleared before onDone, so the caller can start another backup task
            // right away.
            backupBusy = false
            onDone()
        }
    }

    // ── Cloud backup ───────────────────────────────────────────────────

    /** Where the cloud backup stands. */
    val cloudStatus: StateFlow<CloudBackup.Status>
        get() = app.cloudBackup.status

    /** Whether the cloud backup runs automatically. */
    val autoBackup: Flow<Boolean>
        get() = app.cloudBackup.autoBackup

    /** A cloud backup or restore is in flight. */
    var cloudBusy by mutableStateOf(false)
        private set

    fun setAutoBackup(on: Boolean) {
        viewModelScope.launch { app.cloudBackup.setAutoBackup(on) }
    }

    /** Upload the current library now. */
    fun backUpNow(replace: Boolean = false) {
        // cloudBusy is shared with restoreFromAccount, so only one cloud transfer runs at a time.
        if (cloudBusy) return
        cloudBusy = true
        viewModelScope.launch {
            // The message says how the backup went; null when there is nothing to say.
            app.cloudBackup.backUpNow(replace)?.let { _snackbarEvent.emit(it) }
            cloudBusy = false
        }
    }

    /** What the account has (for the restore screen), or null when there is none. */
    suspend fun accountBackupInfo(): CloudBackup.RemoteBackup? =
        app.cloudBackup.remoteInfo().getOrNull()

    /** Pull the cloud backup and merge it into this library. */
    fun restoreFromAccount(onDone: () -> Unit) {
        if (cloudBusy) return
        cloudBusy = true
        viewModelScope.launch {
            val outcome = app.cloudBackup.restoreFromAccount()
            // As with the local restore, memory is kicked whether or not the pull succeeded.
            app.memory.kick()
            _snackbarEvent.emit(
                outcome.fold(
                    onSuccess = { it.describe() },
                    onFailure = {
                        "Nothing was restored: ${
                            it.message ?: "the backup couldn't be read"
                        }"
                    },
                ),
            )
            cloudBusy = false
            onDone()
        }
    }

    companion object {
        /**
         * Always builds a SettingsViewModel, whatever class is requested, so this factory fits
         * this ViewModel only.
         */
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = SettingsViewModelFactory(app)
    }
}
