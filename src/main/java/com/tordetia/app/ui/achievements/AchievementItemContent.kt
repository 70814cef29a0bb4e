package com.tordetia.app.ui.achievements

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.tordetia.app.data.analytics.Achievement
import com.tordetia.app.ui.home.motionMs

// Grid item content: one animated AchievementCard per achievement.
private class AchievementItemContent(
    private val items: List<Achievement>,
    private val selectedIdDelegate: MutableState<String?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {
        // p2 is the grid index and must be below items.size.
        val ach = items[p2]
        val selected = ach.id == selectedIdDelegate.value
        // Tapping the selected card clears the selection; any other card becomes selected.
        val onSelect = remember(ach) {
            {
                // Reads the state at tap time, because the remembered lambda would otherwise
                // toggle against a stale selection.
                selectedIdDelegate.value =
                    if (selectedIdDelegate.value == ach.id) null else ach.id
            }
        }
        AchievementCard(
            achievement = ach,
            selected = selected,
            onSelect = onSelect,
            modifier = with(p1) {
                // Fade-in, placement and fade-out all share the motionMs() duration.
                Modifier.animateItem(
                    fadeInSpec = tween(motionMs()),
                    placementSpec = tween(motionMs()),
                    fadeOutSpec = tween(motionMs()),
                )
            },
        )
    }
}
