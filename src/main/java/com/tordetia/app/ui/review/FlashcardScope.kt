package com.tordetia.app.ui.review

// Pure scope helpers. The nested notebook → section → page tree with
// tri-state logic, the flatten helpers, the toggle cascade (a notebook/section
// toggle selects/deselects all its pages), and the human summary.
// No Android, no Composable.

fun List<ScopeNotebook>.allPages(): List<ScopePage> = flatMap { it.pages }
fun List<ScopeNotebook>.allPageIds(): List<String> = flatMap { it.pageIds }

// Tri-state for a node whose leaf pages are [ids].
fun triState(ids: Collection<String>, selected: Set<String>): Tri =
    if (ids.isEmpty()) Tri.NONE
    else when (ids.count { it in selected }) {
        0 -> Tri.NONE
        // Duplicate ids count on both sides, so a repeated selected id still yields ALL.
        ids.size -> Tri.ALL
        else -> Tri.SOME
    }

// Cascade toggle: if every leaf is already selected, deselect them; otherwise
// select them all. An empty group toggles nothing.
fun toggleGroup(selected: Set<String>, ids: Collection<String>): Set<String> =
    if (ids.isNotEmpty() && ids.all { it in selected }) selected - ids.toSet()
    else selected + ids

// e.g. "All notebooks · 14 pages",
// "Bio 101 › Lec 1 · 3 pages", "2 notebooks · 12 pages".
fun scopeSummary(tree: List<ScopeNotebook>, selected: Set<String>): String {
    // Counts tree pages rather than selected.size, so selected ids absent from the tree are
    // ignored.
    val n = tree.allPages().count { it.id in selected }
    if (n == 0) return "No pages selected"
    if (n == tree.allPageIds().size) return "All notebooks · ${pagesWord(n)}"
    val nbsWithSel = tree.filter { nb -> nb.pageIds.any { it in selected } }
    if (nbsWithSel.size == 1) {
        val nb = nbsWithSel[0]
        if (nb.pageIds.all { it in selected }) return "${nb.name} · ${pagesWord(n)}"
        val secsWithSel = nb.sections.filter { s -> s.pageIds.any { it in selected } }
        // A single partly selected section adds its name; spread across sections, only the
        // notebook is named.
        return if (secsWithSel.size == 1)
            "${nb.name} › ${secsWithSel[0].name} · ${pagesWord(n)}"
        else "${nb.name} · ${pagesWord(n)}"
    }
    return "${nbsWithSel.size} notebooks · ${pagesWord(n)}"
}

// Auto deck title. e.g. "Bio 101 › Lec 1", "All notes", "Untitled deck".
fun scopeDeckTitle(tree: List<ScopeNotebook>, selected: Set<String>): String {
    val n = tree.allPages().count { it.id in selected }
    if (n == 0) return "Untitled deck"
    if (n == tree.allPageIds().size) return "All notes"
    val nbsWithSel = tree.filter { nb -> nb.pageIds.any { it in selected } }
    if (nbsWithSel.size == 1) {
        val nb = nbsWithSel[0]
        if (nb.pageIds.all { it in selected }) return nb.name
        val secsWithSel = nb.sections.filter { s -> s.pageIds.any { it in selected } }
        // Spread across sections, the page count is kept so the title differs from the
        // whole-notebook title.
        return if (secsWithSel.size == 1) "${nb.name} › ${secsWithSel[0].name}"
        else "${nb.name} (${pagesWord(n)})"
    }
    return "${nbsWithSel.size} notebooks"
}

/**
 * Singular only for exactly one; zero never reaches here from the summaries.
 */
private fun pagesWord(n: Int) = if (n == 1) "1 page" else "$n pages"
