/*
 * Drives a one-route-plus-onboarding nav host inside the kit's screen wrapper, with the notebooks
 * route wrapped in Gated and fed a signed-in flag that the test flips by hand. After each flip,
 * waitForIdle lets recomposition run before the next assertion. The last step clicks the gate's
 * create-account button. It then expects the onboarding route, whose placeholder prints the
 * ACCOUNT_STEP value from its saved-state handle, to show "register".
 */
package com.tordetia.app.ui.account

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.ui.UiTestKit
import kotlin.test.Test

/** The sign-in gate on a workspace route: locked while signed out, open once signed in. */
@OptIn(ExperimentalTestApi::class)
class AccountGateTest {
    @Test
    fun aSignedOutVisitorIsSentToRegistrationAndASignedInOneSeesTheWorkspace() = UiTestKit.mainHere { runComposeUiTest {
        // Snapshot state, so a write from the test body recomposes Gated in place without setting
        // the content again.
        var signedIn by mutableStateOf(false)
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                NavHost(nav, "notebooks") {
                    composable("notebooks") { Gated(signedIn, "notebooks", nav) { Text("Your notebooks") } }
                    // Shows only the step the gate handed over, so the test can read it without a
                    // real onboarding screen.
                    composable("onboarding") { entry -> Text("step=${entry.savedStateHandle.get<String>(ACCOUNT_STEP)}") }
                }
            }
        }
        onNodeWithText("Sign in to use Notes. An account is free, takes a minute, and your notes stay on this computer.").assertExists()
        onNodeWithText("Your notebooks").assertDoesNotExist()
        signedIn = true
        waitForIdle()
        onNodeWithText("Your notebooks").assertExists()
        // Signed out again so the gate, and its create-account button, come back.
        signedIn = false
        waitForIdle()
        onNodeWithText("Create an account").performClick()
        // Polled for up to 5 s, since the move to onboarding lands after the click returns.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("step=register").fetchSemanticsNodes().isNotEmpty() }
    } }
}
