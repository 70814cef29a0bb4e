/*
 * Compose UI tests for the settings screen and the upgrade dialog host, each run through
 * UiTestKit.mainHere and runComposeUiTest. The screen tests reset the shared app state with
 * runBlocking and make a SettingsViewModel from SettingsViewModelFactory. They then mount
 * SettingsScreen as the start destination of a NavHost whose other destinations are plain Text
 * showing what arrived, so a navigation is checked by waiting for that text. The dialog test
 * mounts UpgradeDialogHost, sends reasons through app.entitlements.prompt, and records what its
 * callbacks receive.
 */
package com.tordetia.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.ui.UiTestKit.app
import com.tordetia.app.ui.account.ACCOUNT_STEP
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** The settings screen's plan request, and the app-wide upgrade dialog's actions. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @Test
    fun aPlanRequestOpensThePlanPanelWhoseSignInOpensTheAccountStep() = UiTestKit.mainHere { runComposeUiTest {
        // The reset runs to completion before setContent, so the screen's first composition
        // already sees a wiped profile and a signed-out plan state.
        runBlocking {
            app.profile.wipeAll()
            app.plans.onSignedOut()
        }
        val vm = SettingsViewModelFactory(app).create(SettingsViewModel::class, MutableCreationExtras())
        // Raised before the screen is composed. The assertion after the panel appears shows that
        // the screen clears the flag once it has handled the request.
        PlanRequest.pending = true
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                NavHost(nav, "settings") {
                    composable("settings") { SettingsScreen(nav, vm) }
                    // This destination prints the ACCOUNT_STEP value from its savedStateHandle, so
                    // the test can tell which account step the screen asked for, here "signin".
                    composable("onboarding") { entry -> Text("step=${entry.savedStateHandle.get<String>(ACCOUNT_STEP)}") }
                }
            }
        }
        // The test polls with onAllNodesWithText because fetchSemanticsNodes on no match gives an
        // empty list instead of failing, as onNodeWithText would. It gives up after 10 seconds.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Your plan").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(PlanRequest.pending)
        // Index 0 takes the first match, so the click still works if "Sign in" shows on more than
        // one node of the panel.
        onAllNodesWithText("Sign in")[0].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("step=signin").fetchSemanticsNodes().isNotEmpty() }
    } }

    @Test
    fun signedOutBackupOffersSignInAndDeveloperOptionsOpenTheStyleGallery() = UiTestKit.mainHere { runComposeUiTest {
        // With the profile wiped and the cloud backup forgotten, the backup section starts signed
        // out with no backup.
        runBlocking { app.profile.wipeAll(); app.cloudBackup.forget() }
        val vm = SettingsViewModelFactory(app).create(SettingsViewModel::class, MutableCreationExtras())
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                NavHost(nav, "settings") {
                    composable("settings") { SettingsScreen(nav, vm) }
                    composable("style-gallery") { Text("gallery") }
                }
            }
        }
        onNodeWithText("Backup & sync").performClick()
        // Signed out, the section offers no "Back up now"; its "Sign in" opens the unlock dialog
        // instead, seen through vm.showUnlockDialog.
        onNodeWithText("Back up now").assertDoesNotExist()
        onNodeWithText("Sign in").performClick()
        waitUntil(timeoutMillis = 5_000) { vm.showUnlockDialog }
        // The dialog is closed through the view model, not the UI, before the developer options
        // rows are clicked.
        vm.closeUnlockDialog()
        onNodeWithText("Developer options").performClick()
        onNodeWithText("Open style gallery").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("gallery").fetchSemanticsNodes().isNotEmpty() }
    } }

    @Test
    fun theUpgradeDialogOffersSignInForAccountsAndPlansForLimits() = UiTestKit.mainHere { runComposeUiTest {
        // account keeps every onAccount argument in call order; seePlans counts onSeePlans calls.
        val account = mutableListOf<Boolean>()
        var seePlans = 0
        setContent {
            UiTestKit.Screen { UpgradeDialogHost(onSeePlans = { seePlans++ }, onAccount = { account += it }) }
        }
        // Lets the host finish composing before the first prompt is sent.
        waitForIdle()
        // A SIGN_IN prompt shows the sign-in dialog. Its "Sign in" button reports false to
        // onAccount and closes the dialog, which the wait for the title to vanish confirms.
        app.entitlements.prompt(Entitlements.Reason.SIGN_IN)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Sign in to use Tordetia").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Sign in").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Sign in to use Tordetia").fetchSemanticsNodes().isEmpty() }
        // A second prompt is needed because the first was dismissed. "Create account" reports
        // true, so account ends as [false, true].
        app.entitlements.prompt(Entitlements.Reason.SIGN_IN)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Create account").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Create account").performClick()
        assertEquals(listOf(false, true), account)

        // A REVIEW prompt shows the Plus offer instead. "See Plus" calls onSeePlans exactly once
        // and closes the dialog.
        app.entitlements.prompt(Entitlements.Reason.REVIEW)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Flashcard Review comes with Plus").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("See Plus").performClick()
        waitForIdle()
        assertEquals(1, seePlans)
        onNodeWithText("Flashcard Review comes with Plus").assertDoesNotExist()
    } }
}
