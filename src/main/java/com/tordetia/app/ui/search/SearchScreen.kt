/*
 * Shows a search page whose text field, tag chips and result lists all read and write state held
 * by SearchViewModel. Typing goes to onQueryChange and tapping a chip goes to toggleTag, and the
 * collected flows then recompose the screen. The results area picks one of four views: a skeleton
 * while searching, one of two empty states, or a list with a Pages group and a Materials group.
 * snippetAround builds each page subtitle from the text near the query, and tapping a material
 * hands a part index to the next screen through its saved state.
 */
package com.tordetia.app.ui.search

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.autoFocus
import com.tordetia.app.ui.home.EmptyIllustrationKind
import com.tordetia.app.ui.home.EmptyState
import com.tordetia.app.ui.home.ListSkeleton
import com.tordetia.app.ui.home.motionMs
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing

@Composable
fun SearchScreen(
    navController: NavHostController,
    viewModel: SearchViewModel = viewModel(factory = SearchViewModel.factory(appContainer())),
) {
    // Each flow is collected as Compose state, so any change in the view model recomposes the
    // screen; the screen keeps no search state of its own.
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val materialResults by viewModel.materialResults.collectAsState()
    val tags by viewModel.allTags.collectAsState()
    val selectedTag by viewModel.selectedTag.collectAsState()

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier
                    .widthIn(max = ListMaxWidth)
                    .fillMaxSize()
                    .padding(horizontal = PageGutter),
            ) {
                ScreenHeader("Search", subtitle = "Pages by title, text and tag; materials by name and content.")
                Spacer(Modifier.height(Spacing.md))

                OutlinedTextField(
                    value = query,
                    onValueChange = viewModel::onQueryChange,
                    modifier = Modifier.fillMaxWidth().testTag("search_field").autoFocus(),
                    placeholder = {
                        Text(if (selectedTag == null) "Search pages and materials…" else "Searching #$selectedTag…")
                    },
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty() || selectedTag != null) {
                            // Clearing resets the query and then, only if a tag is selected, calls
                            // toggleTag with that tag, the same call its selected chip makes when
                            // tapped.
                            TooltipIconButton(
                                "Clear search",
                                { viewModel.onQueryChange(""); selectedTag?.let(viewModel::toggleTag) },
                            ) { Icon(Icons.Outlined.Close, contentDescription = null) }
                        }
                    },
                    shape = MaterialTheme.shapes.medium,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = LocalPaperColors.current.paper,
                        unfocusedContainerColor = LocalPaperColors.current.paper,
                    ),
                )

                // The row and its spacer are left out entirely when there are no tags, so no empty
                // gap appears under the field.
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(Spacing.sm))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                        items(tags) { tag ->
                            val on = tag == selectedTag
                            FilterChip(
                                selected = on,
                                onClick = { viewModel.toggleTag(tag) },
                                label = { Text("#$tag") },
                            )
                        }
                    }
                }

                Spacer(Modifier.height(Spacing.md))

                // The branches are checked in order, so the skeleton wins while a search runs even
                // if the old results are empty. An empty query with no tag and no results falls
                // through to the else branch, which builds a LazyColumn with no items.
                when {
                    // Still searching — show a skeleton instead of the empty state.
                    viewModel.searching -> ListSkeleton(3)
                    // Nothing matches anywhere: pages (text/title/tag) AND materials (name/content).
                    query.isNotBlank() && results.isEmpty() && materialResults.isEmpty() && selectedTag == null ->
                        EmptyState(
                            kind = EmptyIllustrationKind.SEARCH,
                            title = "No matches",
                            body = "Nothing matches \"$query\".",
                            actionLabel = "Clear search",
                            onAction = { viewModel.onQueryChange("") },
                        )
                    // This branch looks only at page results. With a tag selected and no matching
                    // pages it shows this state even when materialResults has entries.
                    selectedTag != null && results.isEmpty() ->
                        EmptyState(
                            kind = EmptyIllustrationKind.SEARCH,
                            title = "No pages tagged",
                            body = "Nothing is tagged #$selectedTag yet. Tag pages from the editor.",
                            actionLabel = "Clear filters",
                            onAction = { viewModel.onQueryChange(""); selectedTag?.let(viewModel::toggleTag) },
                        )
                    else -> LazyColumn(
                        Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // Each section, heading included, is emitted only when it has results, so
                        // an empty side adds nothing to the list.
                        if (results.isNotEmpty()) {
                            item { Text("Pages", style = MaterialTheme.typography.titleSmall) }
                            item { Spacer(Modifier.height(Spacing.xs)) }
                            // All page rows sit inside one lazy item, so animateItem fades and
                            // moves the whole group as one unit rather than row by row.
                            item {
                                Column(
                                    modifier = Modifier.animateItem(
                                        fadeInSpec = tween(motionMs()),
                                        fadeOutSpec = tween(motionMs()),
                                        placementSpec = tween(motionMs()),
                                    ),
                                ) {
                                    ListGroup {
                                        results.forEachIndexed { i, page ->
                                            val title = page.title.ifBlank { "Untitled" }
                                            // The row uses bodyContent when it is non-empty and
                                            // falls back to body otherwise.
                                            val body = page.bodyContent.ifEmpty { page.body }
                                            // The raw query is passed in; snippetAround trims it
                                            // before searching.
                                            val snippet = snippetAround(body, query)
                                            GroupRow(
                                                title = title,
                                                subtitle = snippet,
                                                onClick = { navController.navigate(Routes.page(page.id)) },
                                            )
                                            // Dividers go only between rows, so with three results
                                            // there are two dividers and none after the last.
                                            if (i < results.lastIndex) GroupDivider()
                                        }
                                    }
                                }
                            }
                        }
                        if (materialResults.isNotEmpty()) {
                            // The gap above the Materials heading is added even when there is no
                            // Pages section above it.
                            item { Spacer(Modifier.height(Spacing.md)) }
                            item { Text("Materials", style = MaterialTheme.typography.titleSmall) }
                            item { Spacer(Modifier.height(Spacing.xs)) }
                            item {
                                ListGroup {
                                    // On click, navigate runs first, so currentBackStackEntry is
                                    // already the material destination when "openMaterialTab" is
                                    // written. Reversing the two calls would store the value on
                                    // the search entry instead. Hits without a partIndex set no
                                    // key.
                                    materialResults.forEachIndexed { i, hit ->
                                        GroupRow(
                                            title = hit.name,
                                            subtitle = hit.where,
                                            onClick = {
                                                navController.navigate(Routes.material(hit.documentId))
                                                hit.partIndex?.let { part ->
                                                    navController.currentBackStackEntry
                                                        ?.savedStateHandle?.set("openMaterialTab", "PART:$part")
                                                }
                                            },
                                        )
                                        if (i < materialResults.lastIndex) GroupDivider()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A short window of text around the first occurrence of [query], for a result subtitle. */
internal fun snippetAround(body: String, query: String): String {
    // A blank body gives an empty subtitle rather than a run of whitespace.
    if (body.isBlank()) return ""
    // The match is case-insensitive and uses the trimmed query. A query that is blank after
    // trimming matches at index 0, so the window then starts at the top of the body.
    val idx = body.indexOf(query.trim(), ignoreCase = true)
    // A page can be a result without the query in its body, for example through its title or tag.
    // In that case the first 120 characters are shown, with newlines turned into spaces.
    if (idx < 0) return body.take(120).replace('\n', ' ')
    // The window keeps up to 30 characters before the match. For a 500-character body with a match
    // at index 100, start is 70.
    val start = (idx - 30).coerceAtLeast(0)
    // The end adds the untrimmed query length plus 70. For the same body with the query "cat", end
    // is 100 + 3 + 70 = 173, clamped to the body length if that would run past it.
    val end = (idx + query.length + 70).coerceAtMost(body.length)
    // An ellipsis marks text cut from the front. With a match at index 10, start clamps to 0 and
    // no prefix is added.
    val prefix = if (start > 0) "…" else ""
    val suffix = if (end < body.length) "…" else ""
    // Newlines are flattened so the snippet stays on one subtitle line; the ellipses are added
    // outside the substring.
    return prefix + body.substring(start, end).replace('\n', ' ') + suffix
}
