/*
 * Supplies the Home dashboard with state from the repository, memory, flashcard, goal, profile and
 * analytics streams, each turned into a StateFlow that starts empty or null and keeps its upstream
 * running for five seconds after the last collector leaves. The recents list is rebuilt whenever
 * the open log, live pages, notebooks or documents emit: logged opens are resolved against current
 * data, and recently edited pages fill any remaining slots. The loaded flag flips once the first
 * notebook and document lists arrive. Insights are refetched on every live-page change. Notebook
 * creation checks entitlements first and cycles the colour palette by notebook count.
 */
package com.tordetia.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Flashcard
import com.tordetia.app.data.db.Goal
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.memory.MaterialKind
import com.tordetia.app.data.repo.PageInsights
import com.tordetia.app.data.settings.RecentOpen
import com.tordetia.app.data.settings.UserProfile
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.data.SampleLibrary
import com.tordetia.app.platform.DesktopInfo
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State for the Home dashboard: notebooks, materials, flashcards, goals, profile,
 * page insights and the derived "recents" list.
 */
class HomeViewModel(private val app: TordetiaApp) : ViewModel() {
    private val repo = app.repository

    /**
     * The five-second WhileSubscribed window lets a quick resubscription, such as after a
     * configuration change, reuse the running upstream instead of restarting it.
     */
    val notebooks: StateFlow<List<Notebook>> =
        repo.observeNotebooks()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val documents: StateFlow<List<MemoryDocument>> =
        app.memory.observeDocuments()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val cards: StateFlow<List<Flashcard>> =
        app.flashcards.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val decks: StateFlow<List<Deck>> =
        app.flashcards.observeDecks()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val goals: StateFlow<List<Goal>> =
        app.goals.observeGoals()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null here means no profile value has arrived yet, so the UI must handle null before the
     * first emission.
     */
    val profile: StateFlow<UserProfile?> =
        app.profile.profile
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val dailyTime: StateFlow<Map<String, Long>> =
        app.analytics.dailyTimeMap
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Insights live in Compose state rather than a flow, and the private setter leaves the init
     * collector as the only writer.
     */
    var insights: PageInsights by mutableStateOf(
        PageInsights(),
    )
        private set

    var loaded by mutableStateOf(false)
        private set

    /**
     * Starting from null separates "not computed yet" from an empty list. The combine only emits
     * after all four sources have produced a value. Sections are not among the sources, so a
     * change to sections alone does not rebuild the list.
     */
    val recents: StateFlow<List<RecentItem>?> =
        combine(
            app.settings.recentOpens,
            app.database.pageDao().observeLive(),
            repo.observeNotebooks(),
            app.memory.observeDocuments(),
        ) { opens, pages, notebooks, docs ->
            buildRecents(opens, pages, notebooks, docs)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * This stays null while no live page is the sample welcome page (matched by its title).
     */
    val welcomePageId: StateFlow<String?> =
        app.database.pageDao().observeLive()
            .map { live -> live.firstOrNull { it.title == WELCOME_TITLE }?.id }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        // The two first() calls run one after the other, so loaded stays false until both streams
        // have emitted, and it is never set if either stream stays silent.
        viewModelScope.launch {
            // Marks the screen loaded once both lists have a value.
            repo.observeNotebooks().first()
            app.memory.observeDocuments().first()
            loaded = true
        }
        viewModelScope.launch {
            // Insights are recomputed on every live-page emission. They are re-read from the
            // repository each time, not derived from the emitted list.
            app.database.pageDao().observeLive().collect {
                // The emitted page list is ignored, so any live-page change, even one unrelated to
                // insights, triggers a full repository read.
                insights = repo.getInsights()
            }
        }
    }

    /**
     * Recents built from the open log first, then topped up with recently edited
     * pages when the log has fewer than [RECENT_COUNT] entries.
     */
    private suspend fun buildRecents(
        opens: List<RecentOpen>,
        pages: List<Page>,
        notebooks: List<Notebook>,
        docs: List<MemoryDocument>,
    ): List<RecentItem> {
        // Returns null when the page's section or that section's notebook cannot be found, which
        // drops pages whose section or notebook no longer exists.
        fun pageItem(
            sections: Map<String, Section>,
            notebookById: Map<String, Notebook>,
            page: Page,
            verb: String,
            at: Long,
        ): RecentItem? {
            val section = sections[page.sectionId] ?: return null
            val notebook = notebookById[section.notebookId] ?: return null
            val mode = WritingMode.fromStorage(page.writingMode)
            // An unrecognised stored writing mode gives a null mode, which is labelled as a typed
            // page.
            val isHandwritten = mode?.handwriting == true
            return RecentItem(
                key = "page:${page.id}",
                title = page.title.ifBlank { "Untitled page" },
                context = "${notebook.name} / ${section.name}",
                kind = if (isHandwritten) "Handwritten page" else "Typed page",
                time = "$verb ${whenLabel(at)}",
                route = Routes.page(page.id),
                type = "page",
                sectionId = section.id,
                sectionName = section.name,
                colorIndex = notebook.colorIndex,
            )
        }

        fun materialItem(doc: MemoryDocument, at: Long): RecentItem {
            val kind = MaterialKind.fromStorage(doc.kind)
            val kindLabel = kind?.label ?: "Material"
            // Chooses the unit label. A count of 0 or less gives null, leaving the context as just
            // the kind label. A count of 12 with a presentation MIME type gives "kindLabel · 12
            // slides", and a count of 1 gives "kindLabel · 1 page".
            val unitLabel = when {
                doc.pageCount <= 0 -> null
                doc.mimeType.contains("presentation") -> "${doc.pageCount} slides"
                doc.pageCount == 1 -> "1 page"
                else -> "${doc.pageCount} pages"
            }
            return RecentItem(
                key = "material:${doc.id}",
                title = doc.displayName,
                context = listOfNotNull(kindLabel, unitLabel).joinToString(" · "),
                kind = "Material",
                time = "Opened ${whenLabel(at)}",
                route = if (doc.status == "READY") {
                    Routes.material(doc.id)
                } else {
                    "materials"
                },
                type = "material",
            )
        }

        // The log can outlive the content it points at, so resolve against live
        // data and drop entries whose source is gone.
        val sections = app.database.sectionDao().getAll().associateBy { it.id }
        // Notebooks come from the combined emission, while sections come from the one-shot query
        // above, so section data is current as of each rebuild.
        val notebookById = notebooks.associateBy { it.id }
        val pageById = pages.associateBy { it.id }
        val docById = docs.associateBy { it.id }

        val out = ArrayList<RecentItem>()
        // Walks the log in its stored order. Entries of an unknown kind, and entries whose target
        // is missing, add nothing. The loop stops once RECENT_COUNT items exist.
        for (open in opens) {
            when (open.kind) {
                "page" -> pageById[open.id]
                    ?.let { pageItem(sections, notebookById, it, "Opened", open.at) }
                    ?.let(out::add)
                "material" -> docById[open.id]?.let { out.add(materialItem(it, open.at)) }
            }
            if (out.size >= RECENT_COUNT) break
        }
        // Example of the top-up: if the log resolves to 4 items, at most 2 edited pages are added,
        // taken from the newest updatedAt down.
        if (out.size < RECENT_COUNT) {
            // These keys keep a page already shown as opened from reappearing as edited.
            val seen = out.map { it.key }.toSet()
            // A page updated within one second of its creation is treated as never edited and is
            // skipped.
            out += pages.sortedByDescending { it.updatedAt }
                .filter { "page:${it.id}" !in seen && it.updatedAt - it.createdAt > EDITED_AFTER_MS }
                .mapNotNull { pageItem(sections, notebookById, it, "Edited", it.updatedAt) }
                .take(RECENT_COUNT - out.size)
        }
        return out
    }

    fun createNotebook(name: String, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            // When the entitlement check fails, the coroutine returns quietly and onCreated is
            // never called.
            if (!app.entitlements.canCreateNotebook()) return@launch
            // The colour index cycles through the palette by notebook count. For example, with 8
            // palette colours, a ninth notebook (8 existing) gets index 0. The count comes from
            // the cached value, so before the first emission it is the empty initial list and the
            // index is 0.
            val colorIndex = notebooks.value.size % NotebookColors.size
            val id = repo.createNotebook(name, colorIndex)
            onCreated(id)
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a HomeViewModel. The unchecked cast
         * only holds when it is asked for that class.
         */
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
                return HomeViewModel(app) as T
            }
        }

        /**
         * Edited-only fallback threshold: a page counts as "edited" only when it was
         * updated more than this long after its creation.
         */
        private const val EDITED_AFTER_MS = 1_000L

        /** How many recents the section shows. */
        const val RECENT_COUNT = 6

        /** The sample welcome page is known by its title; pages have no welcome flag. */
        private val WELCOME_TITLE = SampleLibrary.START_HERE.first().title

        /** "3 minutes ago" and the like, for a recent's time line. */
        private fun whenLabel(at: Long): String = DesktopInfo.relativeTime(at)
    }
}
