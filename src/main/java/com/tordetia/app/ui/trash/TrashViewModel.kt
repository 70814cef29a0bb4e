/*
 * Merges the trashed notebooks, sections and pages into one state flow for the screen. Each
 * restore, purge or empty request becomes a repository call launched in viewModelScope. Every
 * action returns its Job, so a caller can wait for the repository work to finish.
 */
package com.tordetia.app.ui.trash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.ui.common.viewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Everything in the trash, and putting it back or removing it for good. */
class TrashViewModel(private val repo: NoteRepository) : ViewModel() {

    /**
     * combine waits until all three sources have emitted, so the argument-less TrashContents() is
     * the value until then. WhileSubscribed(5_000) keeps the sources collected for five seconds
     * after the last subscriber leaves.
     */
    val contents: StateFlow<TrashContents> =
        combine(repo.observeTrashedNotebooks(), repo.observeTrashedSections(), repo.observeTrashedPages()) { nbs, secs, pgs ->
            TrashContents(nbs, secs, pgs)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TrashContents())

    fun restoreNotebook(id: String): Job = viewModelScope.launch { repo.restoreNotebook(id) }
    fun restoreSection(id: String): Job = viewModelScope.launch { repo.restoreSection(id) }
    fun restorePage(id: String): Job = viewModelScope.launch { repo.restorePage(id) }

    fun purgeNotebook(id: String): Job = viewModelScope.launch { repo.purgeNotebook(id) }
    fun purgeSection(id: String): Job = viewModelScope.launch { repo.purgeSection(id) }
    fun purgePage(id: String): Job = viewModelScope.launch { repo.purgePage(id) }

    /** Removes every trashed notebook, section and page for good. */
    fun emptyTrash(): Job = viewModelScope.launch {
        // Each first() takes a one-off snapshot, so items trashed while this runs are not
        // included; pages go before sections, and sections before notebooks.
        repo.observeTrashedPages().first().forEach { repo.purgePage(it.id) }
        repo.observeTrashedSections().first().forEach { repo.purgeSection(it.id) }
        repo.observeTrashedNotebooks().first().forEach { repo.purgeNotebook(it.id) }
    }

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = viewModelFactory { TrashViewModel(app.repository) }
    }
}
