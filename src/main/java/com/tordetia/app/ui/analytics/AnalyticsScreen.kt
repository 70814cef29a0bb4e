/*
 * Builds the Progress screen from the analytics service held by the app container. Four sources
 * feed it: a flow of daily contributions, stats re-read through getStats each time that list
 * changes, a running total of time, and a map of time per day keyed by date string. The
 * contributions drive both the heatmap and the active-day count, while the time map is summed for
 * today and for the last seven days. StatTile and Heatmap only render the values that
 * AnalyticsScreen passes to them.
 */
package com.tordetia.app.ui.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.tordetia.app.data.analytics.AnalyticsStats
import com.tordetia.app.data.analytics.DailyContribution
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.ScrollbarColumn
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing
import java.time.LocalDate

/** Progress: writing stats, the year of activity as a heatmap, streaks and time spent. */
@Composable
fun AnalyticsScreen(nav: NavHostController) {
    val analytics = appContainer().analytics
    // remember keyed on analytics means observeContributions is called once per analytics
    // instance, not on every recomposition, which would restart the collection. Until the first
    // emission the list is empty, so the heatmap draws nothing.
    val contributions by remember(analytics) { analytics.observeContributions() }.collectAsState(initial = emptyList())
    // Stats are re-read whenever the activity changes.
    val stats by produceState(AnalyticsStats(), contributions) {
        // A failing getStats falls back to a default AnalyticsStats, so the tiles show defaults
        // instead of the error reaching the screen. The initial default is also what shows until
        // the first read finishes.
        value = runCatching { analytics.getStats() }.getOrDefault(AnalyticsStats())
    }
    // Shows zero until the flow delivers its first total.
    val totalTime by remember(analytics) { analytics.totalTimeMs }.collectAsState(initial = 0L)
    // Keys are LocalDate.toString values, the ISO year-month-day form, so the lookups below must
    // format their dates the same way.
    val daily by remember(analytics) { analytics.dailyTimeMap }.collectAsState(initial = emptyMap())
    // A day with no entry counts as zero time.
    val today = daily[LocalDate.now().toString()] ?: 0L
    // The range 0..6 covers today and the six days before it, seven days in all. On a Wednesday,
    // for example, it sums the previous Thursday through today.
    val week = (0L..6L).sumOf { daily[LocalDate.now().minusDays(it).toString()] ?: 0L }

    ScrollbarColumn(modifier = Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The width is capped at ListMaxWidth, and the enclosing Box centres the column on
            // wide windows.
            Column(Modifier.widthIn(max = ListMaxWidth).fillMaxWidth().padding(horizontal = PageGutter)) {
                ScreenHeader(
                    title = "Progress",
                    subtitle = "What you've written, how often, and the time you've spent.",
                    workspace = Workspace.PROGRESS,
                ) {
                    // This button fills the header's trailing action slot.
                    TextButton(onClick = { nav.navigate(Routes.ACHIEVEMENTS) }) { Text("Achievements") }
                }
                Spacer(Modifier.height(Spacing.md))
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // The label is singular only for exactly one: 1 gives "1 day", while 0 and 2
                    // give "0 days" and "2 days".
                    StatTile("Current streak", "${stats.currentStreak} day${if (stats.currentStreak == 1) "" else "s"}", Modifier.weight(1f))
                    StatTile("Longest streak", "${stats.longestStreak} day${if (stats.longestStreak == 1) "" else "s"}", Modifier.weight(1f))
                    // Today's value comes from the time map, so it is zero until the map has an
                    // entry for today's date.
                    StatTile("Time today", analytics.formatDuration(today), Modifier.weight(1f))
                    StatTile("Total time", analytics.formatDuration(totalTime), Modifier.weight(1f))
                }
                Spacer(Modifier.height(Spacing.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // weight(1f) on each of the four tiles splits the row into equal widths.
                    StatTile("Pages", "${stats.totalPages}", Modifier.weight(1f))
                    StatTile("Words", "${stats.totalWords}", Modifier.weight(1f))
                    StatTile("Links", "${stats.totalWikilinks}", Modifier.weight(1f))
                    StatTile("This week", analytics.formatDuration(week), Modifier.weight(1f))
                }
                Spacer(Modifier.height(Spacing.xl))
                SectionLabel("The last year")
                Spacer(Modifier.height(Spacing.xs))
                Panel(Modifier.fillMaxWidth()) {
                    Heatmap(contributions)
                    Spacer(Modifier.height(Spacing.xs))
                    // Counts the days with at least one edit. The busiest-day part is added only
                    // when mostActiveDay is non-null; otherwise the line reads just "12 active
                    // days".
                    Text(
                        "${contributions.count { it.count > 0 }} active days" +
                            (stats.mostActiveDay?.let { " · busiest $it (${stats.mostActiveDayCount} edits)" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(Spacing.xl))
            }
        }
    }
}

/**
 * Shows the value above its label inside a Panel. The caller's modifier carries the row weight
 * that sizes the tile.
 */
@Composable
private fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Panel(modifier) {
        Text(value, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One square per day, a column per week (Monday on top), coloured by activity level 0-4. */
@Composable
private fun Heatmap(days: List<DailyContribution>) {
    val semantic = LocalTordetiaSemanticColors.current
    // An empty list returns before any layout, which also keeps days.first() below from throwing.
    if (days.isEmpty()) return
    // Blank cells before the first day line the columns up on weekdays.
    val lead = days.first().date.dayOfWeek.value - 1
    // Nulls stand for the blank lead cells, which is why the list is typed as nullable.
    val cells: List<DailyContribution?> = List(lead) { null } + days
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // chunked(7) turns each run of seven cells into one Monday-first column. The last chunk
        // can be shorter, leaving the bottom of the final column empty, and the horizontal scroll
        // lets a full year overflow the panel.
        cells.chunked(7).forEach { week ->
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A null cell keeps its 11dp size but gets no background or semantics, so it takes
                // up space without being drawn or announced.
                week.forEach { day ->
                    Box(
                        Modifier
                            .size(11.dp)
                            .then(
                                if (day == null) Modifier
                                else Modifier
                                    .background(semantic.heatLevel(day.level), RoundedCornerShape(2.dp))
                                    .semantics { contentDescription = "${day.date}: ${day.count} edits" },
                            ),
                    )
                }
            }
        }
    }
}
