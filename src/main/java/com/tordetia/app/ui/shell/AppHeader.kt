/*
 * Draws the header row above a screen and keeps its breadcrumb trail and AI chip in step with live
 * data. The route pattern and its one argument are read from the back stack entry and handed to
 * crumbsFor, which picks a trail by route and observes the repository or materials store so names
 * update as they change. Breadcrumbs renders that trail, turning crumbs with a route into links.
 * AiStatusChip collects the LLM settings and status flows, and aiState reduces them to a label,
 * tooltip and tone. The caller owns the launcher's open flag, which this code only reads and
 * changes through setLauncher.
 */
package com.tordetia.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Section
import com.tordetia.app.llm.LlmStatus
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.navigation.LocalShortcutActions
import com.tordetia.app.ui.navigation.LocalShortcutRegistry
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.IconSizes
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The notes crumb every notebook, section and page trail starts from. */
private val NotesCrumb = Crumb("Notes", Routes.NOTEBOOKS)

/**
 * The bar above every screen but onboarding: home, the breadcrumb trail of the current route, the
 * AI status chip, the create button (when the route registered a "new" action) and the workspace
 * launcher.
 */
@Composable
fun AppHeader(
    nav: NavHostController,
    backStackEntry: NavBackStackEntry?,
    launcherOpen: Boolean,
    setLauncher: (Boolean) -> Unit,
) {
    val app = appContainer()
    // Route is null when there is no back stack entry. For "page/{pageId}", the argument lookup
    // below reads the saved state key "pageId", while a route with no '{' yields an empty name
    // that takeIf turns into null.
    val route = backStackEntry?.destination?.route
    // The id argument of the detail routes; the pattern names the one placeholder.
    val arg = route?.substringAfter('{', "")?.substringBefore('}')?.takeIf { it.isNotEmpty() }
        ?.let { backStackEntry.savedStateHandle.get<String>(it) }
    // Keyed on route and arg so a new trail flow is built only when either changes; until it first
    // emits, the trail is empty.
    val crumbs by remember(route, arg) { crumbsFor(app, route, arg) }.collectAsState(initial = emptyList())
    val newItem = LocalShortcutActions.current.newItem
    // The create button appears only when the registry holds an entry for this exact route string;
    // clicking it runs newItem from the shortcut actions.
    val canCreate = route != null && LocalShortcutRegistry.current.get(route) != null

    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = PageGutter - Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TooltipIconButton("Home", { nav.openHome() }) {
            Icon(Icons.Outlined.Home, null, Modifier.size(IconSizes.compact), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(Spacing.xxs))
        // The weight gives the trail all leftover width, so the chip and buttons stay at the right
        // edge; launchSingleTop stops a second copy of a destination that is already on top.
        Breadcrumbs(crumbs, Modifier.weight(1f)) { nav.navigate(it) { launchSingleTop = true } }
        AiStatusChip(app) { nav.navigate(Routes.SETTINGS) { launchSingleTop = true } }
        Spacer(Modifier.width(Spacing.xs))
        if (canCreate) HeaderCreateButton(tooltip = "New", onClick = newItem)
        // The launcher shares this Box with its button and is composed only while launcherOpen is
        // true; each launcher action calls setLauncher(false) before it navigates.
        Box {
            TooltipIconButton("Switch workspace", { setLauncher(!launcherOpen) }, shortcut = "Ctrl+K") {
                Icon(Icons.Outlined.Apps, null, Modifier.size(IconSizes.compact), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (launcherOpen) {
                WorkspaceLauncher(
                    current = Workspace.of(route),
                    onPick = { setLauncher(false); nav.openWorkspace(it.route) },
                    onHome = { setLauncher(false); nav.openHome() },
                    onSearch = { setLauncher(false); nav.navigate(Routes.SEARCH) { launchSingleTop = true } },
                    onSettings = { setLauncher(false); nav.navigate(Routes.SETTINGS) { launchSingleTop = true } },
                    onDismiss = { setLauncher(false) },
                )
            }
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** The trail, crumbs with a route are links; the last crumb is the current place. */
@Composable
private fun Breadcrumbs(crumbs: List<Crumb>, modifier: Modifier, onOpen: (String) -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Separators go only between crumbs, so a trail of three shows two slashes.
        crumbs.forEachIndexed { i, crumb ->
            if (i > 0) {
                Text(
                    "/",
                    Modifier.padding(horizontal = Spacing.xxs),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.outline,
                )
            }
            val link = crumb.route
            Text(
                crumb.label,
                modifier = if (link != null) {
                    // Clipping comes before clickable so the press effect follows the small shape,
                    // and padding comes after it so the padded area also takes clicks.
                    Modifier.clip(MaterialTheme.shapes.small).handCursor().clickable { onOpen(link) }
                        .padding(horizontal = Spacing.xxs, vertical = 2.dp)
                } else {
                    Modifier.padding(horizontal = Spacing.xxs, vertical = 2.dp)
                },
                style = MaterialTheme.typography.labelLarge,
                color = if (link != null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The breadcrumb trail of [route] ([id] is its argument), live from the library. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun crumbsFor(app: TordetiaApp, route: String?, id: String?): Flow<List<Crumb>> {
    val repo = app.repository
    // The trail for a section page: notes, the notebook (named "Notebook" while it is null) and
    // the section. Emissions map one-to-one, with no deduplication or buffering.
    fun sectionTrail(section: Section): Flow<List<Crumb>> =
        repo.observeNotebook(section.notebookId).map { value: Notebook? ->
            // A null notebook is labelled "Notebook" but still links through section.notebookId.
            listOf(
                NotesCrumb,
                Crumb(value?.name ?: "Notebook", Routes.notebook(section.notebookId)),
                Crumb(section.name, Routes.section(section.id)),
            )
        }
    val workspace = Workspace.of(route)
    // Branches are tried in order, and a detail route with a null id falls through to the later
    // ones. For "page/{pageId}" with no id, the result depends on Workspace.of; when that is null,
    // the trail is a single "Page" crumb from routeLabel.
    return when {
        route == null -> flowOf(emptyList())
        route == "notebook/{notebookId}" && id != null -> repo.observeNotebook(id).map { notebook ->
            // A null notebook still emits two crumbs, the last shown as "Notebook" with no route.
            val name = notebook?.name ?: "Notebook"
            listOf(NotesCrumb, Crumb(name, null))
        }
        // flatMapLatest cancels the notebook observation whenever the section emits again. Section
        // "Algebra" in notebook "Math" gives Notes / Math (links to the notebook) / Algebra (no
        // route).
        route == "section/{sectionId}" && id != null -> repo.observeSection(id).flatMapLatest { section ->
            if (section == null) flowOf(listOf(NotesCrumb, Crumb("Section", null)))
            // The trail with the route of its last crumb cleared.
            else sectionTrail(section).map { trail -> trail.dropLast(1) + trail.last().copy(route = null) }
        }
        (route == "page/{pageId}" || route == "typedoc/{pageId}") && id != null -> repo.observePage(id).flatMapLatest { page ->
            if (page == null) return@flatMapLatest flowOf(listOf(NotesCrumb, Crumb("Untitled page", null)))
            // Nested flatMapLatest: a new page emission restarts the section and notebook
            // observations beneath it. A page with no section gives Notes / title, and a title of
            // "   " shows as "Untitled page".
            repo.observeSection(page.sectionId).flatMapLatest { section ->
                val upstream = if (section == null) flowOf(listOf(NotesCrumb)) else sectionTrail(section)
                // Whitespace-only titles also count as blank; the page crumb is appended without
                // a route.
                upstream.map { trail ->
                    val s = if (page.title.isBlank()) "Untitled page" else page.title
                    trail + Crumb(s, null)
                }
            }
        }
        // This trail comes from the materials store, not the repository.
        route == "material/{materialId}" && id != null -> app.materials.observeDocument(id).map { doc ->
            // A null document shows "Material"; only the Materials crumb carries a route back.
            val displayName = doc?.displayName ?: "Material"
            listOf(Crumb("Materials", Routes.MATERIALS), Crumb(displayName, null))
        }
        // Home and Trash are matched before the workspace branches, so neither is labelled by
        // Workspace.of.
        route == Routes.HOME -> flowOf(listOf(Crumb("Home", null)))
        route == Routes.TRASH -> flowOf(listOf(NotesCrumb, Crumb("Trash", null)))
        // The route is the workspace's own route, so there is a single crumb without a link.
        workspace != null && route == workspace.route -> flowOf(listOf(Crumb(workspace.label, null)))
        // The workspace crumb links back to it, and routeLabel names the current route.
        workspace != null -> flowOf(listOf(Crumb(workspace.label, workspace.route), Crumb(routeLabel(route), null)))
        else -> flowOf(listOf(Crumb(routeLabel(route), null)))
    }
}

/** A readable name for a route that has no trail of its own. */
private fun routeLabel(route: String): String = when {
    // The fallback uses the text before the first '/', capitalised: "goals" becomes "Goals" and
    // "notebook/{notebookId}" becomes "Notebook".
    route == Routes.SEARCH -> "Search"
    route == Routes.SETTINGS -> "Settings"
    route == Routes.ANALYTICS -> "Analytics"
    route == Routes.ACHIEVEMENTS -> "Achievements"
    route == Routes.STUDY -> "Study"
    // Prefix match, so any route starting with Routes.FLASHCARDS is labelled "Flashcards".
    route.startsWith(Routes.FLASHCARDS) -> "Flashcards"
    route == Routes.STYLE_GALLERY -> "Style gallery"
    else -> route.substringBefore('/').replaceFirstChar { it.uppercase() }
}

/** The on-device AI at a glance; a click opens Settings. */
@Composable
private fun AiStatusChip(app: TordetiaApp, onClick: () -> Unit) {
    val llm = app.llm
    // Forwards only the enabled flag of the stored settings.
    val enabled by remember(llm) { llm.settings.map { it.enabled } }.collectAsState(initial = true)
    // Calling collectAsState() with no initial value needs a StateFlow, so status, isProcessing
    // and queueSize start from their current values.
    val status by llm.status.collectAsState()
    val processing by llm.isProcessing.collectAsState()
    val queued by llm.queueSize.collectAsState()
    val state = aiState(enabled, status, processing, queued)
    val semantic = LocalTordetiaSemanticColors.current
    // Each tone maps to exactly one dot colour: success, primary, streak or outline.
    val dot = when (state.tone) {
        AiTone.READY -> semantic.success
        AiTone.BUSY -> MaterialTheme.colorScheme.primary
        AiTone.WAIT -> semantic.streak
        AiTone.OFF -> MaterialTheme.colorScheme.outline
    }
    com.tordetia.app.ui.common.Tooltip(state.detail) {
        TextButton(onClick = onClick, shape = MaterialTheme.shapes.small) {
            Box(Modifier.size(8.dp).background(dot, CircleShape))
            Spacer(Modifier.width(Spacing.xs))
            Text(state.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** What the chip says for the AI switch, the model status and the request queue. */
internal fun aiState(enabled: Boolean, status: LlmStatus, processing: Boolean, queued: Int): AiState = when {
    // The order decides precedence: the off switch beats every status, error and setup states beat
    // busy, and "AI ready" is shown only when nothing else applies.
    !enabled -> AiState("AI off", "On-device AI is turned off in Settings", AiTone.OFF)
    status is LlmStatus.Unsupported -> AiState("AI unavailable", "This computer can't run the on-device AI", AiTone.OFF)
    status is LlmStatus.Failed -> AiState("AI error", status.message, AiTone.OFF)
    status is LlmStatus.Downloading -> {
        // The multiplication comes before the division so integer division keeps the percentage:
        // 50,000,000 of 200,000,000 bytes gives 25. When totalBytes is 0 or below, the chip shows
        // 0%.
        val pct = if (status.totalBytes > 0) (status.downloadedBytes * 100 / status.totalBytes).toInt() else 0
        AiState("Downloading $pct%", "The AI model is downloading", AiTone.WAIT)
    }
    status is LlmStatus.Loading -> AiState("AI loading", "The AI model is loading", AiTone.WAIT)
    status is LlmStatus.Idle -> AiState("No AI model", "Download a model in Settings to use AI", AiTone.WAIT)
    // Reached only when the status is none of those above. With 3 queued it shows "3 waiting";
    // while processing with an empty queue it shows "Working on a request".
    processing || queued > 0 -> AiState("AI working", if (queued > 0) "$queued waiting" else "Working on a request", AiTone.BUSY)
    else -> AiState("AI ready", "On-device AI is ready", AiTone.READY)
}
