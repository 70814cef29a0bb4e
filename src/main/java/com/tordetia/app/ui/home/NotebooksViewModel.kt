package com.tordetia.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.ui.common.viewModelFactory
import com.tordetia.app.ui.theme.NotebookColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The notebooks list: each notebook with its stats, the recently edited pages, and the row actions. */
class NotebooksViewModel(private val app: TordetiaApp) : ViewModel() {
    private val repo = app.repository
    private val db = app.database

    val notebooks: StateFlow<List<Notebook>> = repo.observeNotebooks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Sections, pages and last edit per notebook id. */
    val stats: StateFlow<Map<String, NotebookStats>> =
        combine(repo.observeNotebooks(), db.sectionDao().observeLive(), db.pageDao().observeLive()) { nbs, secs, pgs ->
            notebookStatsById(nbs, secs, pgs)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Up to five pages edited after they were made, newest first. */
    val recentlyEdited: StateFlow<List<EditedPage>> =
        combine(repo.observeNotebooks(), db.sectionDao().observeLive(), db.pageDao().observeLive()) { nbs, secs, pgs ->
            recentlyEditedPages(nbs, secs, pgs)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** True once the first notebooks list has arrived. */
    var loaded by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            repo.observeNotebooks().first()
            loaded = true
        }
    }

    /**
     * Creates a notebook coloured by the count of notebooks, wrapping the palette. When the plan
     * allows no more notebooks, nothing is made and [onCreated] is not called.
     */
    fun create(name: String, onCreated: (String) -> Unit = {}): Job = viewModelScope.launch {
        if (!app.entitlements.canCreateNotebook()) return@launch
        val colorIndex = notebooks.value.size % NotebookColors.size
        onCreated(repo.createNotebook(name, colorIndex))
    }

    fun rename(id: String, name: String): Job = viewModelScope.launch { repo.renameNotebook(id, name) }

    fun setColor(id: String, colorIndex: Int): Job = viewModelScope.launch { repo.setNotebookColor(id, colorIndex) }

    /** Moves the notebook, with its sections and pages, to the trash. */
    fun delete(id: String): Job = viewModelScope.launch { repo.deleteNotebook(id) }

    /** Undo of [delete]. */
    fun restore(id: String): Job = viewModelScope.launch { repo.restoreNotebook(id) }

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = viewModelFactory { NotebooksViewModel(app) }
    }
}
