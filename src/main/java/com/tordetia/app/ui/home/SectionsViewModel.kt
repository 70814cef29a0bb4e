/*
 * Exposes one notebook's sections to Compose UI as StateFlows: the notebook, its section list, and
 * per-section page statistics derived from a live page stream. Each flow stays active while
 * collected and for five seconds after the last collector leaves. A separate one-shot collection
 * flips sectionsLoaded on the first section emission. Mutations launch repository calls in
 * viewModelScope and return the Job.
 */
package com.tordetia.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.repo.NoteRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * livePages is grouped by sectionId, so pages in section A updated at 100 and 250 give A to (2,
 * 250); sections with no pages get no map entry.
 */
class SectionsViewModel(
    private val repo: NoteRepository,
    private val notebookId: String,
    livePages: Flow<List<Page>>,
) : ViewModel() {

    /** Per-section (pageCount, newestUpdatedAt) — section modified = newest page. */
    val sectionStats: StateFlow<Map<String, Pair<Int, Long?>>> = livePages
        .map { pages ->
            pages.groupBy { it.sectionId }
                .mapValues { (_, ps) -> ps.size to ps.maxOfOrNull { it.updatedAt } }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val notebook: StateFlow<Notebook?> = repo.observeNotebook(notebookId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val sections: StateFlow<List<Section>> = repo.observeSections(notebookId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Becomes true once the first list of sections has been received.
    var sectionsLoaded by mutableStateOf(false)
        private set

    /**
     * This collects observeSections directly because first() on the sections StateFlow would
     * return its initial emptyList at once and mark loading done before real data arrives.
     */
    init {
        viewModelScope.launch {
            repo.observeSections(notebookId).first()
            sectionsLoaded = true
        }
    }

    /**
     * Returning the Job lets a caller wait for the insert to finish; the other mutators return
     * their Job implicitly.
     */
    fun create(name: String): Job = viewModelScope.launch {
        repo.createSection(notebookId, name)
    }

    fun rename(id: String, name: String) = viewModelScope.launch {
        repo.renameSection(id, name)
    }

    fun delete(id: String) = viewModelScope.launch {
        repo.deleteSection(id)
    }

    /** Undo of [delete]. */
    fun restore(id: String) = viewModelScope.launch {
        repo.restoreSection(id)
    }

    companion object {
        fun factory(app: TordetiaApp, notebookId: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The page stream comes straight from the database DAO rather than through the
                    // repository.
                    SectionsViewModel(
                        app.repository, notebookId,
                        app.database.pageDao().observeLive(),
                    )
                }
            }
    }
}
