package com.tordetia.app.ui.achievements

import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.analytics.Achievement
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.home.motionMs
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing

/** Every achievement with its progress; a tap opens a card's details, a second tap closes them. */
@Composable
fun AchievementsScreen(
    nav: NavHostController,
    viewModel: AchievementsViewModel = viewModel(factory = AchievementsViewModel.factory(appContainer())),
) {
    val items by viewModel.uiState.collectAsState()
    val selectedId = remember { mutableStateOf<String?>(null) }
    val unlocked = items.count { it.unlocked }

    Column(Modifier.fillMaxSize().padding(horizontal = PageGutter)) {
        ScreenHeader(
            title = "Achievements",
            subtitle = "$unlocked of ${items.size} unlocked",
            workspace = Workspace.PROGRESS,
        ) {
            TooltipIconButton("Close", { nav.popBackStack() }) {
                // Close icon tinted with the surface-variant content color.
                Icon(
                    Icons.Default.Close,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(Spacing.md))
        LazyVerticalGrid(
            columns = GridCells.Adaptive(220.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = Spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            items(items, key = { it.id }) { ach ->
                val selected = ach.id == selectedId.value
                // Tapping the selected card clears the selection; any other card becomes selected.
                val onSelect = remember(ach) {
                    {
                        // Reads the state at tap time, because the remembered lambda would otherwise
                        // toggle against a stale selection.
                        selectedId.value =
                            if (selectedId.value == ach.id) null else ach.id
                    }
                }
                AchievementCard(
                    achievement = ach,
                    selected = selected,
                    onSelect = onSelect,
                    // Fade-in, placement and fade-out all share the motionMs() duration.
                    modifier = Modifier.animateItem(
                        fadeInSpec = tween(motionMs()),
                        placementSpec = tween(motionMs()),
                        fadeOutSpec = tween(motionMs()),
                    ),
                )
            }
        }
    }
}

/**
 * One achievement: its icon, title and progress. Locked ones are dimmed; the selected card shows
 * its description and the count towards the target.
 */
@Composable
fun AchievementCard(
    achievement: Achievement,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val semantic = LocalTordetiaSemanticColors.current
    Surface(
        onClick = onSelect,
        modifier = modifier.fillMaxWidth().semantics { this.selected = selected },
        shape = MaterialTheme.shapes.large,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(Spacing.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).alpha(if (achievement.unlocked) 1f else 0.4f),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(shape = CircleShape, color = if (achievement.unlocked) semantic.successContainer else MaterialTheme.colorScheme.surfaceVariant) {
                        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                            Text(achievement.icon, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }
                Spacer(Modifier.size(Spacing.sm))
                Column(Modifier.weight(1f)) {
                    Text(achievement.title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
                    Text(
                        if (achievement.unlocked) "Unlocked" else "Locked",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (achievement.unlocked) semantic.success else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            LinearProgressIndicator(progress = { achievement.progress }, modifier = Modifier.fillMaxWidth())
            if (selected) {
                Spacer(Modifier.height(Spacing.xs))
                Text(achievement.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
                if (achievement.progressText.isNotEmpty()) {
                    Text(achievement.progressText, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
