/*
 * Hosts the app's single navigation graph inside a desktop window. It waits for the stored profile
 * before choosing a start route. It then builds the shared screen transitions, a debounced open
 * state for the launcher, and the keyboard shortcut actions. The shortcut actions are provided
 * through composition locals to the menu bar and the shortcut root. Routes behind the account gate
 * are wrapped in Gated. Several routes take one-shot intents from their back-stack entry's
 * SavedStateHandle, and the upgrade dialog host is drawn over whichever screen is current.
 */
package com.tordetia.app.ui.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.TordetiaApp
import com.tordetia.app.ui.account.Gated
import com.tordetia.app.ui.account.openAccount
import com.tordetia.app.ui.achievements.AchievementsScreen
import com.tordetia.app.ui.analytics.AnalyticsScreen
import com.tordetia.app.ui.common.Motion
import com.tordetia.app.ui.common.motionDuration
import com.tordetia.app.ui.debug.StyleGalleryScreen
import com.tordetia.app.ui.editor.EditorScreen
import com.tordetia.app.ui.editor.TypeDocumentScreen
import com.tordetia.app.ui.goals.GoalsBoardScreen
import com.tordetia.app.ui.graph.GraphScreen
import com.tordetia.app.ui.graph.GraphViewModel
import com.tordetia.app.ui.home.HomeScreen
import com.tordetia.app.ui.home.NotebooksScreen
import com.tordetia.app.ui.home.SectionsScreen
import com.tordetia.app.ui.materials.MaterialScreen
import com.tordetia.app.ui.materials.MaterialsScreen
import com.tordetia.app.ui.onboarding.OnboardingScreen
import com.tordetia.app.ui.pages.PagesScreen
import com.tordetia.app.ui.review.FlashcardsScreen
import com.tordetia.app.ui.review.ReviewScreen
import com.tordetia.app.ui.review.StudyScreen
import com.tordetia.app.ui.search.SearchScreen
import com.tordetia.app.ui.settings.SettingsScreen
import com.tordetia.app.ui.settings.openPlanSettings
import com.tordetia.app.ui.settings.UpgradeDialogHost
import com.tordetia.app.ui.shell.AppHeader
import com.tordetia.app.ui.shell.tordetiaWindowTitle
import com.tordetia.app.ui.shell.openHome
import com.tordetia.app.ui.theme.TordetiaEase
import com.tordetia.app.ui.trash.TrashScreen

/**
 * Top-level navigation graph.
 *
 * Onboarding is the start destination until it has been completed; thereafter
 * home is the entry, decided once from the persisted profile.
 */
@Composable
fun FrameWindowScope.TordetiaNavHost(navController: NavHostController = rememberNavController()) {
    val app = appContainer()
    // The value is null until the profile flow first emits, which is what the loading branch below
    // waits for.
    val profile by app.profile.profile.collectAsState(initial = null)

    // Hold the graph until the profile has been loaded.
    val current = profile ?: run {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Returning early means no header, shortcuts or NavHost exist while loading; once the flow
        // emits, recomposition runs past this point.
        return
    }
    // Finishing onboarding later doesn't change this value; the onboarding route instead navigates
    // to home and removes itself from the stack.
    val start = remember { if (current.onboardingComplete) "home" else "onboarding" }

    // Cross-screen motion: a rise-and-fade on arrival (8dp lift) and a fade on exit,
    // both on the shared TordetiaEase curve.
    val enterMs = motionDuration(Motion.WORKSPACE)
    // The same spec drives both the fade in and the fade out, so arrival and exit take equal time.
    val fadeSpec = tween<Float>(durationMillis = enterMs, easing = TordetiaEase)
    // Converted for the current density, so at density 2.0 the lift is 16 px. The slide lambda
    // ignores the content height and returns this positive offset, so content starts below its
    // final place and moves up.
    val risePx = with(LocalDensity.current) { 8.dp.roundToPx() }
    val enter = fadeIn(fadeSpec) +
        slideInVertically(tween(enterMs, easing = TordetiaEase)) { risePx }
    val exit = fadeOut(fadeSpec)

    // Launcher open state; re-opening within 250 ms of a close is ignored.
    var launcherOpen by remember { mutableStateOf(false) }
    // Starting at 0 means the first open request always passes the 250 ms check.
    var launcherClosedAt by remember { mutableStateOf(0L) }
    val setLauncher: (Boolean) -> Unit = { next ->
        if (!next) {
            // The close time is recorded only when the launcher was actually open, so repeated
            // close calls don't extend the window. For example, after a close at t=1000, an open
            // at t=1200 is ignored (200 is not above 250), while an open at t=1251 succeeds.
            if (launcherOpen) launcherClosedAt = System.currentTimeMillis()
            launcherOpen = false
        } else if (System.currentTimeMillis() - launcherClosedAt > 250) {
            launcherOpen = true
        }
    }

    // launchSingleTop keeps a second search screen from stacking on top of one already showing.
    val openSearchAction = { navController.navigate("search") { launchSingleTop = true } }
    val openSettingsAction = { navController.navigate("settings") { launchSingleTop = true } }

    val baseActions = ShortcutActions(
        openSearch = openSearchAction,
        openSettings = openSettingsAction,
        openLauncher = { setLauncher(!launcherOpen) },
        openHome = { navController.openHome() },
        goBack = {
            // Pop only when there is a screen to return to, so the stack is never emptied.
            if (navController.previousBackStackEntry != null) navController.popBackStack()
        },
    )
    // Remembered so registrations made by screens survive recomposition of this host.
    val shortcutRegistry = remember { ShortcutRegistry() }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern, such as "page/{pageId}", not the filled-in path, and it is null
    // before the first destination is set.
    val currentRoute = backStackEntry?.destination?.route

    // Keep the window title in sync with the current route.
    LaunchedEffect(currentRoute) { window.title = tordetiaWindowTitle(currentRoute) }
    // Ctrl+N is contextual — each screen registers what New means on it.
    val contextualNew = currentRoute?.let(shortcutRegistry::get) ?: {}
    // Passed to every Gated wrapper together with the current route, so a change in sign-in state
    // recomposes each gated screen.
    val signedIn = profile?.signedIn ?: false
    // Rebuilt on every composition so Ctrl+N, Undo and Redo always follow the current route.
    val actions = baseActions.copy(
        newItem = contextualNew,
        undo = currentRoute?.let { shortcutRegistry.get("$it:undo") } ?: {},
        redo = currentRoute?.let { shortcutRegistry.get("$it:redo") } ?: {},
    )

    CompositionLocalProvider(
        LocalShortcutActions provides actions,
        LocalShortcutRegistry provides shortcutRegistry,
    ) {
        // One menu bar, attached to the window and shared by every screen.
        DesktopMenuBar()
        ShortcutRoot {
            Column(modifier = Modifier.fillMaxSize()) {
                // The header stays hidden until a destination exists and on the onboarding screen.
                if (currentRoute != null && currentRoute != "onboarding") {
                    AppHeader(navController, backStackEntry, launcherOpen, setLauncher)
                }
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Pop transitions reuse the push ones, so going back animates the same way as
                    // going forward.
                    NavHost(
                        navController = navController,
                        startDestination = start,
                        enterTransition = { enter },
                        exitTransition = { exit },
                        popEnterTransition = { enter },
                        popExitTransition = { exit },
                    ) {
                        composable("onboarding") { entry ->
                            // One-shot step read from the entry's SavedStateHandle and consumed.
                            val step = remember { entry.savedStateHandle.remove<String>("accountStep") }
                            OnboardingScreen(
                                onFinished = {
                                    if (step != null) navController.popBackStack()
                                    else navController.navigate("home") {
                                        // Inclusive removes onboarding itself, so Back from home
                                        // can't return to it.
                                        popUpTo("onboarding") { inclusive = true }
                                    }
                                },
                                authStep = step,
                            )
                        }
                        // Home is composed without Gated, as are onboarding, settings and the
                        // style gallery.
                        composable("home") { HomeScreen(navController) }
                        composable("notebooks") { Gated(signedIn, currentRoute, navController) { NotebooksScreen(navController) } }
                        composable("review") { Gated(signedIn, currentRoute, navController) { ReviewScreen(navController) } }
                        // The progress and analytics routes both render AnalyticsScreen.
                        composable("progress") { Gated(signedIn, currentRoute, navController) { AnalyticsScreen(navController) } }

                        composable("notebook/{notebookId}") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                // Navigation puts path arguments into the entry's
                                // SavedStateHandle; a missing one becomes an empty string rather
                                // than null.
                                val notebookId = entry.savedStateHandle.get<String>("notebookId").orEmpty()
                                SectionsScreen(navController, notebookId)
                            }
                        }
                        composable("section/{sectionId}") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                val sectionId = entry.savedStateHandle.get<String>("sectionId").orEmpty()
                                // The intent travels in the back-stack entry's SavedStateHandle,
                                // so resuming the screen doesn't replay it. Read once, then consume it.
                                val openNewPage = remember { entry.savedStateHandle.remove<Boolean>("openNewPage") == true }
                                PagesScreen(navController, sectionId, openNewPage)
                            }
                        }
                        composable("page/{pageId}") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                val pageId = entry.savedStateHandle.get<String>("pageId").orEmpty()
                                EditorScreen(navController, pageId)
                            }
                        }
                        composable("typedoc/{pageId}") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                val pageId = entry.savedStateHandle.get<String>("pageId").orEmpty()
                                TypeDocumentScreen(navController, pageId)
                            }
                        }
                        composable("search") { Gated(signedIn, currentRoute, navController) { SearchScreen(navController) } }
                        composable("graph") {
                            Gated(signedIn, currentRoute, navController) {
                                // Created through the entry's ViewModel store, so the same
                                // instance is reused while this entry stays on the back stack; the
                                // factory is only used when no instance exists yet.
                                val graphViewModel: GraphViewModel =
                                    viewModel(factory = GraphViewModel.factory(appContainer().repository))
                                // Keyed on Unit, the collection starts once and runs while the
                                // screen is composed; each emitted page id pushes that page's
                                // editor route.
                                LaunchedEffect(Unit) {
                                    graphViewModel.openPage.collect { pageId -> navController.navigate("page/$pageId") }
                                }
                                GraphScreen(onBack = { navController.popBackStack() }, viewModel = graphViewModel)
                            }
                        }
                        composable("settings") { SettingsScreen(navController) }
                        composable("materials") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                // The "open the file picker" intent travels in the back-stack
                                // entry's SavedStateHandle and is read once here, so resuming
                                // the Materials screen doesn't replay it.
                                val openFilePicker = remember { entry.savedStateHandle.remove<Boolean>("openFilePicker") == true }
                                // The flag is false unless the key was set to true before
                                // navigating here.
                                MaterialsScreen(navController, openPicker = openFilePicker)
                            }
                        }
                        composable("material/{materialId}") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                val materialId = entry.savedStateHandle.get<String>("materialId").orEmpty()
                                // One-shot: open the viewer on this tab, then clear it
                                // so a resume can't consume it again.
                                val initialTab = remember { entry.savedStateHandle.remove<String>("openMaterialTab") }
                                // Null when no tab was requested, in which case the viewer chooses
                                // its own tab.
                                MaterialScreen(navController, materialId, initialTab = initialTab)
                            }
                        }
                        composable("trash") { Gated(signedIn, currentRoute, navController) { TrashScreen(navController) } }
                        composable("analytics") { Gated(signedIn, currentRoute, navController) { AnalyticsScreen(navController) } }
                        composable("achievements") { Gated(signedIn, currentRoute, navController) { AchievementsScreen(navController) } }
                        composable("study") { Gated(signedIn, currentRoute, navController) { StudyScreen(navController) } }
                        composable("flashcards") { Gated(signedIn, currentRoute, navController) { FlashcardsScreen(navController) } }
                        composable("flashcards/{deckId}") { entry ->
                            Gated(signedIn, currentRoute, navController) {
                                // Same screen, scoped to the deck.
                                FlashcardsScreen(navController, deckId = entry.savedStateHandle.get<String>("deckId"))
                            }
                        }
                        composable("goals") { Gated(signedIn, currentRoute, navController) { GoalsBoardScreen(navController) } }
                        // The style gallery is not behind the account gate.
                        composable("style-gallery") { StyleGalleryScreen(navController) }
                    }
                    // Placed after the NavHost in the same Box, so the dialog is drawn above the
                    // current screen; the account callback forwards its argument to openAccount
                    // unchanged.
                    UpgradeDialogHost(
                        onSeePlans = { navController.openPlanSettings() },
                        onAccount = { navController.openAccount(it) },
                    )
                }
            }
        }
    }
}
