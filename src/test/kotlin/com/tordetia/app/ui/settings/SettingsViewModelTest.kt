/*
 * Drives SettingsViewModel, made by SettingsViewModelFactory on the shared app container, against
 * a LocalAccountService. The tests cover saved settings, sign-in, sign-out, account deletion,
 * local backups and account backups. setUp points user.home at a temporary folder, clears the
 * profile, plans, cloud backup and repository, and connects the service to app.settings; tearDown
 * undoes these. Models are made only through viewModel(), which waits for loading and gathers
 * snackbar messages into messages. Callback-taking actions go through finish(), which calls them
 * on Main and waits for their completion callback.
 */
package com.tordetia.app.ui.settings

import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.tordetia.app.data.Appearance
import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.data.auth.EntitlementState
import com.tordetia.app.data.auth.LocalAccountService
import com.tordetia.app.ui.UiTestKit.app
import com.tordetia.app.data.billing.Plan
import com.tordetia.app.data.billing.PlanRepository
import com.tordetia.app.data.sync.CloudBackup
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** The settings view model on the app's container, against the account-service stand-in. */
class SettingsViewModelTest {
    /**
     * Closed in tearDown.
     */
    private val service = LocalAccountService()
    private val dir: File = Files.createTempDirectory("tordetia-settings-vm").toFile()
    /**
     * Saved so tearDown can restore the real home folder after setUp replaces it.
     */
    private val home = System.getProperty("user.home")
    private val messages = mutableListOf<String>()
    /**
     * The snackbar collector of the most recent model; it is cancelled when a newer model is made
     * and again in tearDown.
     */
    private var listening: Job? = null

    @BeforeTest
    fun setUp() = runBlocking {
        // Safety copies of a restored library go to <user.home>/Downloads.
        System.setProperty("user.home", dir.absolutePath)
        // app is shared across tests, so each store it holds is emptied here for every test to
        // start from nothing.
        app.profile.wipeAll()
        app.plans.onSignedOut()
        app.cloudBackup.forget()
        app.repository.wipeAll()
        // Ties the service to app.settings; the settings test later reads the service's url back
        // from a fresh model as supabaseUrl.
        service.pointAt(app.settings)
    }

    @AfterTest
    fun tearDown() {
        listening?.cancel()
        System.setProperty("user.home", home)
        service.close()
        dir.deleteRecursively()
    }

    private suspend fun viewModel(): SettingsViewModel {
        val vm = SettingsViewModelFactory(app).create(SettingsViewModel::class, MutableCreationExtras())
        // The model fills its fields asynchronously, so tests only start once loaded is true and
        // no late load can overwrite what they set.
        waitFor { vm.loaded }
        listening?.cancel()
        // With Dispatchers.Unconfined, each message is appended on the emitting thread as soon as
        // it is sent, so a test can read messages right after an action completes.
        listening = CoroutineScope(Dispatchers.Unconfined).launch { vm.snackbarEvent.collect { messages += it } }
        return vm
    }

    /**
     * Polls every 20 ms and throws a timeout after 15 seconds if the check never passes.
     */
    private suspend fun waitFor(check: suspend () -> Boolean) = withTimeout(15_000) { while (!check()) delay(20) }

    /**
     * The action gets a callback that completes done. It runs on Main, and the caller waits up to
     * 15 seconds for that callback, so a silent failure ends in a timeout.
     */
    private suspend fun finish(action: (() -> Unit) -> Unit) {
        val done = CompletableDeferred<Unit>()
        withContext(Dispatchers.Main) { action { done.complete(Unit) } }
        withTimeout(15_000) { done.await() }
    }

    private suspend fun signIn(vm: SettingsViewModel, email: String) {
        // The dialog is opened on Main before the fields are filled; unlock goes through finish,
        // so signIn returns only once unlock has called back.
        withContext(Dispatchers.Main) { vm.openUnlockDialog() }
        vm.unlockEmail = email
        vm.unlockPassword = "secret1"
        finish { done -> vm.unlock(done) }
    }

    /**
     * Sorted, so comparisons don't depend on the order the repository emits.
     */
    private suspend fun notebookNames() = app.repository.observeNotebooks().first().map { it.name }.sorted()

    @Test
    fun settingsAreSavedAndReadBack() = runBlocking<Unit> {
        val vm = viewModel()
        vm.displayName = "Ivy"
        vm.avatar = "🦉"
        vm.examBoard = "Other"
        // With examBoard set to "Other", a blank custom board leaves the selection invalid. " IB "
        // is then stored trimmed, as the check of the store at the end shows.
        vm.customBoard = " "
        assertFalse(vm.boardSelectionValid)
        vm.customBoard = " IB "
        vm.model = " "
        vm.paperStyle = "DOTS"
        // Started Unconfined, so it subscribes to vm.saved before save() runs and can't miss the
        // emission.
        val saved = async(Dispatchers.Unconfined) { vm.saved.first() }
        withContext(Dispatchers.Main) { vm.save() }
        withTimeout(15_000) { saved.await() }
        withContext(Dispatchers.Main) {
            vm.setAppearance(Appearance.LIGHT)
            vm.updateReducedMotion(true)
        }
        // Both land before a second model reads the store: a read while a write is in flight can
        // find the store empty, as DataStore replaces its file by deleting it before the move.
        waitFor { app.settings.appearance.first() == "LIGHT" && app.settings.reducedMotion.first() }

        val again = viewModel()
        // A board that isn't a preset comes back as "Other" with its name; a blank model as the default.
        assertEquals(
            listOf<Any>("Ivy", "🦉", "Other", "IB", "gemini-3.6-flash", "DOTS", service.server.url),
            listOf(again.displayName, again.avatar, again.examBoard, again.customBoard, again.model, again.paperStyle, again.supabaseUrl),
        )
        // The store keeps the custom board's name itself, not "Other".
        assertEquals("IB", app.settings.settings.first().examBoard)
    }

    @Test
    fun signInSignOutAndDeleteTheAccount() = runBlocking<Unit> {
        // Registered through app.auth directly, so the account exists before any model is made.
        app.auth.register("ivy@example.com", "secret1", "Ivy", "GCSE")
        val vm = viewModel()
        vm.unlockEmail = "ivy@example.com"
        vm.unlockPassword = "wrong12"
        // The callback throws if it is ever called, so a sign-in with the wrong password fails the
        // test; otherwise the test waits for loading to end and reads the error.
        withContext(Dispatchers.Main) { vm.unlock { error("signed in with a wrong password") } }
        waitFor { !vm.unlockLoading }
        assertEquals("Invalid login credentials", vm.unlockError)

        signIn(vm, "ivy@example.com")
        assertTrue(vm.authLoggedIn && app.profile.profile.first().signedIn)
        assertFalse(vm.showUnlockDialog)
        // Signing in tells the plans and mints the AI key.
        waitFor { app.plans.state.value.signedIn && app.entitlement.state.value is EntitlementState.Unlocked }

        // Signing out resets the plan state to a default State() and keeps the library, as the
        // message says.
        finish { done -> vm.logout(done) }
        assertFalse(app.profile.profile.first().signedIn)
        assertEquals(PlanRepository.State(), app.plans.state.value)
        assertEquals("Signed out. Your library stays on this computer.", messages.last())

        signIn(vm, "ivy@example.com")
        // This notebook shows that a refused deletion touches nothing.
        app.repository.createNotebook("Kept")
        // Refused while subscribed (the paid answer is set by this test alone): nothing is touched.
        service.plan = LocalAccountService.PLUS
        withContext(Dispatchers.Main) { vm.deleteAccount { error("deleted while subscribed") } }
        waitFor { !vm.deleting }
        assertTrue(messages.last().startsWith("Cancel your Tordetia subscription first"))
        assertEquals(listOf("Kept"), notebookNames())
        // After the refusal the account still exists and its password still works.
        assertIs<AuthResult.Success>(app.auth.login("ivy@example.com", "secret1"))

        service.plan = LocalAccountService.FREE
        // On the free plan the deletion goes through. The login fails afterwards, the profile is
        // neither signed in nor onboarded, and the library is empty.
        finish { done -> vm.deleteAccount(done) }
        assertIs<AuthResult.Error>(app.auth.login("ivy@example.com", "secret1"))
        val p = app.profile.profile.first()
        assertFalse(p.signedIn || p.onboardingComplete)
        assertEquals(emptyList(), notebookNames())
        assertFalse(vm.authLoggedIn)
    }

    @Test
    fun localBackupIsExportedAndRestored() = runBlocking<Unit> {
        val vm = viewModel()
        app.repository.createNotebook("Physics")
        // The name is given without an extension; the export writes mine.zip beside it.
        withContext(Dispatchers.Main) { vm.exportLibrary(File(dir, "mine")) }
        waitFor { !vm.backupBusy && messages.isNotEmpty() }
        val zip = File(dir, "mine.zip")
        assertTrue(zip.isFile)
        assertTrue(messages.last().startsWith("mine.zip saved to the folder you chose"))
        // describeBackup reads the zip without restoring it; its Result text starts with the
        // notebook count.
        assertTrue(vm.describeBackup(zip).getOrThrow().startsWith("1 notebook"))

        // The library is replaced by a different notebook, so the restore must bring back exactly
        // the backup's content: Chemistry goes, Physics returns.
        app.repository.wipeAll()
        app.repository.createNotebook("Chemistry")
        finish { done -> vm.restoreLibrary(zip, done) }
        assertEquals(listOf("Physics"), notebookNames())
        assertTrue(messages.last().startsWith("Restored 1 notebook"))

        // A file that isn't a backup is described as such and restores nothing.
        val junk = File(dir, "junk.json").apply { writeText("not a backup") }
        assertTrue(vm.describeBackup(junk).isFailure)
        // A failed restore leaves the library as it was.
        finish { done -> vm.restoreLibrary(junk, done) }
        assertTrue(messages.last().startsWith("Nothing was restored"))
        assertEquals(listOf("Physics"), notebookNames())
    }

    @Test
    fun cloudBackupNeedsAPaidPlanThenBacksUpRestoresAndDeletes() = runBlocking<Unit> {
        app.auth.register("jo@example.com", "secret1", "Jo", "")
        val vm = viewModel()
        signIn(vm, "jo@example.com")
        assertEquals(Plan.FREE, app.plans.refresh().plan)
        app.repository.createNotebook("History")

        // The free plan the stand-in answers: no upload is made.
        withContext(Dispatchers.Main) { vm.backUpNow() }
        waitFor { !vm.cloudBusy }
        // No upload was made, so the account holds no backup.
        assertEquals(CloudBackup.Status.NotInPlan, vm.cloudStatus.value)
        assertNull(vm.accountBackupInfo())

        // The plan is raised in the service and then refreshed, so app.plans knows about Plus
        // before the next backup.
        service.plan = LocalAccountService.PLUS
        assertEquals(Plan.PLUS, app.plans.refresh().plan)
        withContext(Dispatchers.Main) { vm.backUpNow() }
        waitFor { !vm.cloudBusy && vm.cloudStatus.value is CloudBackup.Status.UpToDate }
        assertEquals("Backed up to your account.", messages.last())
        // accountBackupInfo now describes the uploaded file, with a non-zero size.
        assertTrue(vm.accountBackupInfo()!!.sizeBytes > 0)

        app.repository.createNotebook("Later")
        // "Later" was made after the upload, so restoring from the account drops it and leaves
        // only History.
        finish { done -> vm.restoreFromAccount(done) }
        assertEquals(listOf("History"), notebookNames())
        assertTrue(messages.last().startsWith("Restored 1 notebook"))

        // Deleted through app.cloudBackup directly; the model then finds no account backup.
        app.cloudBackup.deleteRemote()
        assertNull(vm.accountBackupInfo())
    }
}
