/*
 * Defines the six top-level workspaces, each with its navigation route, label, description and
 * icon. The companion's `of` maps any route back to the workspace that owns it, so nested screens
 * count as part of their workspace.
 */
package com.tordetia.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Style
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The six top-level workspaces.
 */
enum class Workspace(
    val route: String,
    val label: String,
    val description: String,
    val icon: ImageVector,
) {
    NOTES("notebooks", "Notes", "Open notebooks and continue writing", Icons.Outlined.EditNote),
    MATERIALS("materials", "Materials", "Add and explore learning resources", Icons.AutoMirrored.Outlined.LibraryBooks),
    REVIEW("review", "Review", "Flashcards, practice questions and study tools", Icons.Outlined.Style),
    WEB("graph", "The Web", "Explore connections between notes", Icons.Outlined.Hub),
    GOALS("goals", "Goals", "Plan and manage study tasks", Icons.Outlined.Flag),
    PROGRESS("progress", "Progress", "Analytics, streaks and achievements", Icons.Outlined.Insights);

    companion object {
        /** The workspace a route belongs to, or null for any other route. */
        fun of(route: String?): Workspace? = when {
            // Checked first so the later `startsWith` calls run on a non-null String.
            route == null -> null
            // "notebooks" and "trash" match exactly, while the slash prefixes catch detail routes
            // such as "page/12" but not "pages".
            route == "notebooks" || route == "trash" || route.startsWith("notebook/") ||
                route.startsWith("section/") || route.startsWith("page/") || route.startsWith("typedoc/") -> NOTES
            route == "materials" || route.startsWith("material/") -> MATERIALS
            // "flashcards" has no slash, so it matches itself and anything longer, e.g.
            // "flashcards/5" or "flashcardsX".
            route == "review" || route.startsWith("flashcards") || route == "study" -> REVIEW
            // WEB's route is "graph", not its name.
            route == "graph" -> WEB
            route == "goals" -> GOALS
            route == "progress" || route == "analytics" || route == "achievements" -> PROGRESS
            else -> null
        }
    }
}
