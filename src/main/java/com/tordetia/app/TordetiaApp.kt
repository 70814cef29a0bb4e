package com.tordetia.app

import androidx.datastore.preferences.core.edit

import com.tordetia.app.data.auth.AuthRepository
import com.tordetia.app.data.auth.EntitlementRepository
import com.tordetia.app.data.auth.SessionProvider
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.billing.UsageMeter
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.ProfileRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.sync.CloudBackup
import com.tordetia.app.data.update.UpdateChecker
import com.tordetia.app.platform.AppDirs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Hand-wired app-level dependency container. Every dependency is created
 * lazily on first use.
 */
class TordetiaApp(private val autoDownloadModels: Boolean = true) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the app-wide
     * work. Everything launched here runs on the IO dispatcher.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val database: AppDatabase by lazy { AppDatabase.build(AppDirs.database) }
    val repository: NoteRepository by lazy { NoteRepository(database) }
    val settings: SettingsRepository by lazy { SettingsRepository() }
    val profile: ProfileRepository by lazy { ProfileRepository() }
    val auth: AuthRepository by lazy { AuthRepository(settings) }
    val sessions: SessionProvider by lazy { SessionProvider(profile, auth) }
    val entitlement: EntitlementRepository by lazy {
        EntitlementRepository(settings, profile, auth, sessions)
    }

    /**
     * Eagerly starts collecting at once. Until the profile emits its first value, signedIn.value
     * reads false, and the entitlements check sees that value.
     */
    val signedIn: StateFlow<Boolean> by lazy {
        profile.profile
            .map { it.signedIn }
            .stateIn(applicationScope, SharingStarted.Eagerly, initialValue = false)
    }
    val plans: PlanRepository by lazy {
        PlanRepository(settings, sessions, com.tordetia.app.platform.PreferenceStores.get("tordetia_plan"))
    }
    val usage: UsageMeter by lazy {
        UsageMeter(com.tordetia.app.platform.PreferenceStores.get("tordetia_usage"))
    }
    val entitlements: Entitlements by lazy {
        // Notebooks the app itself created (samples) must not eat the quota.
        Entitlements(plans, usage, {
            // With no seeded samples recorded, the set is empty and every visible notebook counts.
            val samples = sampleStore.data.first()[KEY_SAMPLE_NOTEBOOKS].orEmpty()
            // Count only the notebooks the user can actually see — a soft-deleted
            // notebook must not eat the quota.
            database.notebookDao().getAll().count { it.deletedAt == null && it.id !in samples }
        }, { signedIn.value })
    }
    /**
     * Declared after entitlements, but lazy, so it is created on first read wherever that happens.
     */
    private val sampleStore by lazy { com.tordetia.app.platform.PreferenceStores.get("tordetia_samples") }
    val updates: UpdateChecker by lazy {
        UpdateChecker(com.tordetia.app.platform.PreferenceStores.get("tordetia_updates"))
    }
    val cloudBackup: CloudBackup by lazy {
        CloudBackup(
            database, settings, sessions, { AppDirs.files },
            com.tordetia.app.platform.PreferenceStores.get("tordetia_cloud_backup"),
            includedInPlan = { plans.state.value.plan.limits.accountBackup },
        )
    }
    // ── Local AI ───────────────────────────────────────────
    val llmStore: com.tordetia.app.llm.LlmStore by lazy { com.tordetia.app.llm.LlmStore() }
    val llm: com.tordetia.app.llm.LlmManager by lazy {
        com.tordetia.app.llm.LlmManager(llmStore) { plans.state.value.plan.limits.models }
    }
    /** The on-device provider, backed by [llm]. */
    val onDeviceAi: com.tordetia.app.llm.LocalAiProvider by lazy {
        com.tordetia.app.llm.LocalAiProvider(llm)
    }
    /** The on-device provider behind a request queue. */
    private val queuedLocal by lazy { com.tordetia.app.llm.QueuedAiProvider(onDeviceAi) }
    /** Every call the app itself makes gets the plain-maths rewrite. */
    val aiProvider: com.tordetia.app.ai.AiProvider by lazy {
        com.tordetia.app.ai.PlainMathAiProvider(queuedLocal)
    }
    /**
     * This is the same queue instance that aiProvider wraps. Calls through it share the queue but
     * skip the plain-maths rewrite.
     */
    val queuedAi: com.tordetia.app.llm.QueuedAiProvider
        get() = queuedLocal
    val memory: com.tordetia.app.data.memory.MemoryRepository by lazy {
        com.tordetia.app.data.memory.MemoryRepository(
            dao = database.memoryDao(),
            extractor = com.tordetia.app.data.memory.MaterialExtractor(),
            digester = com.tordetia.app.data.memory.MemoryDigester(
                database.memoryDao(), aiProvider, applicationScope,
            ),
            scope = applicationScope,
            materials = database.materialDao(),
            storeDir = java.io.File(
                com.tordetia.app.platform.AppDirs.files, "materials",
            ),
        )
    }
    /**
     * flashcards is declared further down. Lazy init resolves it on first access, so declaration
     * order does not matter.
     */
    val materials: com.tordetia.app.data.memory.MaterialsRepository by lazy {
        com.tordetia.app.data.memory.MaterialsRepository(
            database, memory, aiProvider, flashcards, settings,
        )
    }
    val analytics: com.tordetia.app.data.analytics.AnalyticsRepository by lazy {
        com.tordetia.app.data.analytics.AnalyticsRepository(database)
    }
    val goals: com.tordetia.app.data.repo.GoalRepository by lazy {
        com.tordetia.app.data.repo.GoalRepository(database)
    }
    val reviseMessages: com.tordetia.app.data.analytics.ReviseMessageRepository by lazy {
        com.tordetia.app.data.analytics.ReviseMessageRepository(analytics, aiProvider)
    }
    val notebookPdf: com.tordetia.app.export.NotebookPdfExporter by lazy {
        com.tordetia.app.export.NotebookPdfExporter(repository)
    }
    val pen: com.tordetia.app.platform.PenAvailability by lazy {
        com.tordetia.app.platform.PenAvailability(settings, applicationScope)
    }
    val flashcards: com.tordetia.app.data.repo.FlashcardRepository by lazy {
        com.tordetia.app.data.repo.FlashcardRepository(database, aiProvider)
    }
    val achievementNotifier: com.tordetia.app.ui.achievements.AchievementNotifier by lazy {
        com.tordetia.app.ui.achievements.AchievementNotifier(
            analytics,
            com.tordetia.app.data.analytics.AchievementRepository(analytics),
        )
    }

    /** Kick off launch-time work (sample-notebook seeding). */
    fun start() {
        // The sign-in state collects from its first read: read it here, so that the first
        // entitlement check already sees a signed-in profile.
        signedIn
        // Seeding runs in the background, so start() returns before the samples exist.
        applicationScope.launch { seedIfEmpty() }
        pen.probe()
        plans.start(applicationScope)
        cloudBackup.start(applicationScope)
        updates.start(applicationScope)
        // Restore the saved plan, bring the model up and, if enabled, download
        // the model the plan calls for.
        applicationScope.launch {
            // The model gate reads plans.state, so the saved plan must be restored before refresh
            // and preload. Otherwise they would judge against the default plan.
            plans.loadSaved()
            llm.refresh()
            llm.preloadIfReady()
            if (autoDownloadModels) downloadModelForPlan()
        }
        // Re-read the model gate when the plan changes.
        applicationScope.launch {
            // distinctUntilChanged on the plan alone means other changes to plan state never
            // retrigger model or backup work.
            plans.state
                .map { it.plan }
                .distinctUntilChanged()
                .drop(1) // startup already preloaded above
                .collect {
                    llm.refresh()
                    llm.preloadIfReady()
                    // Backup is off on this plan: only refresh its status.
                    if (!it.limits.accountBackup) cloudBackup.refreshStatus()
                    // Otherwise run an automatic backup; a failure is ignored.
                    if (it.limits.accountBackup) runCatching { cloudBackup.backUp(CloudBackup.Trigger.AUTO) }
                    // A change of model allowance changes which model we want.
                    if (autoDownloadModels) downloadModelForPlan()
                }
        }
        memory.kick()
        achievementNotifier.watch(applicationScope)
    }

    /** App came to the foreground: records usage timing and preloads the model. */
    fun onForeground() {
        applicationScope.launch { analytics.onForeground() }
        // A separate launch lets the preload start without waiting for analytics.
        applicationScope.launch { llm.preloadIfReady() }
    }

    fun onBackground() {
        applicationScope.launch { analytics.onBackground() }
    }

    /** Last work before the process exits: closes the open usage interval and
     *  unloads the model, blocking until both are done. Failures are ignored. */
    fun shutdown() {
        // This blocks the calling thread until both steps finish. Each step has its own
        // runCatching, so a failing analytics write still lets the model unload.
        runBlocking {
            runCatching { analytics.onBackground() }
            runCatching { llm.unload() }
        }
    }

    /**
     * Bring the model the plan calls for onto disk, keeping 500 MB of free
     * space, then preload it. Failures are ignored.
     */
    private suspend fun downloadModelForPlan() {
        if (!llm.isSupported()) return
        // Converts bytes to whole MB. For example, 2 GiB usable gives 2048, so 1548 is passed on.
        // Below 500 MB free, the argument is negative.
        val freeMb = com.tordetia.app.platform.AppDirs.usableSpace / (1024L * 1024L)
        try {
            llm.downloadForPlan(freeMb - 500)
            llm.preloadIfReady()
        } catch (e: Exception) {
            // ignored
        }
    }

    private suspend fun seedIfEmpty() {
        // Seeds only when the notebook table is empty, so a user's own notebooks are never mixed
        // with fresh samples.
        if (database.notebookDao().count() > 0) return
        // Remember them as app-made so the quota doesn't count them.
        val samples = com.tordetia.app.data.SampleLibrary.create(repository, flashcards)
        // This replaces any earlier set with the ids of the notebooks just created.
        sampleStore.edit { it[KEY_SAMPLE_NOTEBOOKS] = samples }
    }

    private companion object {
        // Ids of the notebooks the app seeded itself.
        val KEY_SAMPLE_NOTEBOOKS =
            androidx.datastore.preferences.core.stringSetPreferencesKey("sample_notebook_ids")
    }
}
