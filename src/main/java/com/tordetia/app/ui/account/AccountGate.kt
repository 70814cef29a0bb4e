package com.tordetia.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.paper.BookmarkRibbon
import com.tordetia.app.ui.paper.PaperSheet
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.PageGutter

/** Saved-state key telling the onboarding screen which account step to open. */
const val ACCOUNT_STEP = "accountStep"

/** Routes that render for a signed-out visitor. Everything else shows [LockedScreen]. */
val OPEN_ROUTES = setOf("home", "settings", "onboarding", "style-gallery")

/** Send a signed-out tap on a gated workspace to sign-in, or registration with [register]. */
fun NavHostController.openAccount(register: Boolean) {
    // launchSingleTop reuses an onboarding entry already on top rather than pushing a second one.
    // The step written below then switches that screen instead.
    navigate("onboarding") { launchSingleTop = true }
    // navigate() has already pushed or reused the onboarding entry, so the step is written to that
    // entry. If there is no current entry, nothing is stored.
    currentBackStackEntry?.savedStateHandle?.set(ACCOUNT_STEP, if (register) "register" else "signin")
}

/** Show the workspace when signed in, otherwise the sign-in placeholder. */
@Composable
fun Gated(
    signedIn: Boolean,
    route: String?,
    navController: NavHostController,
    content: @Composable () -> Unit,
) = if (signedIn) {
    content()
} else {
    // Register and sign-in both route through openAccount and differ only in the step they open.
    LockedScreen(
        route,
        onCreate = { navController.openAccount(register = true) },
        onSignIn = { navController.openAccount(register = false) },
    )
}

/** A short description of what [workspace] is for, so a visitor knows what signing in unlocks. */
private fun pitchFor(workspace: Workspace?): String = when (workspace) {
    // This when has no else branch, so adding a Workspace value stops compiling until it gets its
    // own pitch here.
    Workspace.NOTES -> "Notebooks, sections and pages for every subject, typed or handwritten, " +
        "with links between ideas and an AI that tidies your notes as you write."
    Workspace.MATERIALS ->
        "Add PDFs, Word files and slides, then ask questions about them, read their key points " +
            "and practise exam-style questions that the AI marks."
    Workspace.REVIEW ->
        "Turn your notes into flashcards, practise exam questions, and study with an AI tutor " +
            "that has read your notes."
    Workspace.WEB -> "See every page and link as a map, so you can spot how your subjects connect."
    Workspace.GOALS -> "A planner board for your revision: to do, in progress and done."
    Workspace.PROGRESS -> "Your study streak, the time you've put in, and achievements as you go."
    // Every route that Workspace.of does not map lands here, not only search.
    null -> "Find anything in your notes and materials."
}

/** Placeholder for a workspace shown before sign-in: a header and a pitch with two actions. */
@Composable
fun LockedScreen(route: String?, onCreate: () -> Unit, onSignIn: () -> Unit) {
    val workspace = Workspace.of(route)
    // A route that is not a workspace gets "Search" only for "search", and "Tordetia" otherwise,
    // including null. The title also fills the "Sign in to use" sentence below.
    val title = workspace?.label ?: if (route == "search") "Search" else "Tordetia"
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn before fillMaxWidth caps the column at ListMaxWidth on wide windows. The Box's
        // TopCenter alignment then centres it.
        Column(
            Modifier
                .widthIn(max = ListMaxWidth)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = PageGutter, vertical = Spacing.lg),
        ) {
            ScreenHeader(title, subtitle = workspace?.description, workspace = workspace)
            Spacer(Modifier.height(Spacing.lg))
            Panel(Modifier.fillMaxWidth(), padding = Spacing.lg) {
                Text(
                    pitchFor(workspace),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    "Sign in to use $title. An account is free, takes a minute, and your notes " +
                        "stay on this computer.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(Spacing.md))
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Button(onCreate, shape = MaterialTheme.shapes.small) { Text("Create an account") }
                    OutlinedButton(onSignIn, shape = MaterialTheme.shapes.small) { Text("Sign in") }
                }
            }
        }
    }
}

/**
 * A signed-out visitor's offer: a paper sheet with a bookmark ribbon, explaining the free account,
 * with actions to register or sign in.
 */
@Composable
fun SignInSlip(onCreate: () -> Unit, onSignIn: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // The ribbon is shifted up so it overhangs the sheet's top edge.
        Box(Modifier.fillMaxWidth()) {
            PaperSheet(
                Modifier.fillMaxWidth(),
                margin = true,
                marginAt = 56.dp,
                padding = 0.dp,
            ) {
                // The 76dp start is the 56dp margin inset plus 20dp, so the text stays right of
                // the margin line and clear of the ribbon.
                Column(Modifier.padding(start = 76.dp, top = 20.dp, end = 24.dp, bottom = 20.dp)) {
                    Text(
                        "Make your free account",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        "Have a look around, then sign in to write notes, use the on-device AI, " +
                            "add your materials and revise with flashcards. An account is free, and " +
                            "your notes stay on this computer.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(Spacing.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        Button(onCreate, shape = MaterialTheme.shapes.small) { Text("Create an account") }
                        OutlinedButton(onSignIn, shape = MaterialTheme.shapes.small) { Text("Sign in") }
                    }
                }
            }
            // Declared after the sheet so the Box draws it on top. The offset moves it without
            // changing the Box's measured height.
            BookmarkRibbon(
                MaterialTheme.colorScheme.primary,
                Modifier.align(Alignment.TopStart).padding(start = 24.dp).offset(y = (-5).dp),
                length = 44.dp,
            )
        }
        Spacer(Modifier.height(Spacing.xl))
    }
}
