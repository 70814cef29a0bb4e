/*
 * Drives a search screen: a typed query and an optional tag feed two result streams, note pages
 * and material hits from ready memory documents. Both streams wait for 250 ms without a query
 * change and then search, and flatMapLatest drops a search still running when newer input arrives.
 * A selected tag takes over results and empties materialResults. The input methods raise the
 * searching flag, and each emission of results lowers it.
 */
package com.tordetia.app.ui.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.MemoryDao
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.repo.NoteRepository
import kotlin.reflect.KClass
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class SearchViewModel(
    repo: NoteRepository,
    private val memoryDao: MemoryDao,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _selectedTag = MutableStateFlow<String?>(null)
    val selectedTag: StateFlow<String?> = _selectedTag.asStateFlow()

    val allTags: StateFlow<List<String>> = repo.observeAllTags()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The tag wins over the query: with tag "x" and query "cat", searchByTag("x") runs; with no
     * tag and query "  ", the list is empty and the repository is not called.
     */
    val results: StateFlow<List<Page>> = combine(_query.debounce(250), _selectedTag) { q, t -> t to q }
        .flatMapLatest { (tag, q) ->
            when {
                tag != null -> repo.searchByTag(tag)
                q.isBlank() -> flowOf(emptyList())
                else -> repo.search(q.trim())
            }
        }
        .onEach { searching = false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Material hits — name and excerpt matches across ready documents. */
    val materialResults: StateFlow<List<MaterialHit>> =
        combine(_query.debounce(250), _selectedTag) { q, t -> t to q }
            .flatMapLatest { (tag, q) ->
                if (tag != null || q.isBlank()) {
                    // Materials are matched by text only, so a selected tag or a blank query gives
                    // no material hits.
                    flowOf(emptyList())
                } else {
                    // The material search runs again each time the document list emits.
                    memoryDao.observeDocuments().map { docs ->
                        searchMaterials(docs, q.trim())
                    }
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Compose state that the UI reads; only this class writes it.
     */
    var searching by mutableStateOf(false); private set

    init {
        // Every search answer ends the searching state (onEach above), even one equal to the last,
        // which results, a StateFlow, does not re-emit. This collector keeps results subscribed for
        // the ViewModel's lifetime.
        viewModelScope.launch { results.collect() }
    }

    /** Name matches first, then excerpt matches; one excerpt per document part, stopping once 30 results are reached. */
    private suspend fun searchMaterials(
        docs: List<MemoryDocument>,
        q: String,
    ): List<MaterialHit> {
        // Only documents with status "READY" count, and associateBy keeps the last document for a
        // repeated id.
        val byId = docs.filter { it.status == "READY" }.associateBy { it.id }
        if (byId.isEmpty()) return emptyList()
        val hits = mutableListOf<MaterialHit>()
        // Name matches come first and carry no part index.
        byId.values.filter { it.displayName.contains(q, ignoreCase = true) }.forEach {
            hits += MaterialHit(it.id, it.displayName, "Name matches", null)
        }
        val seen = mutableSetOf<Pair<String, Int>>()
        for (c in memoryDao.allChunks()) {
            val doc = byId[c.documentId] ?: continue
            if (!c.text.contains(q, ignoreCase = true)) continue
            // add returns false for a document part that already has a hit, so a part with several
            // matching chunks yields one excerpt.
            if (!seen.add(doc.id to c.partIndex)) continue
            // partIndex counts from zero: an untitled chunk at index 0 is shown as "Part 1".
            val title = c.title.ifBlank { "Part ${c.partIndex + 1}" }
            hits += MaterialHit(doc.id, doc.displayName, "$title · ${snippetAround(c.text, q)}", c.partIndex)
            // The limit is checked only here, after an excerpt hit has been added.
            if (hits.size >= 30) break
        }
        return hits
    }

    fun onQueryChange(value: String) {
        _query.value = value
        // Typing clears any tag so that the query takes effect. Clearing the query while no tag is
        // selected ends searching at once instead of waiting for the debounced empty result.
        if (value.isNotBlank()) { _selectedTag.value = null; searching = true } else if (_selectedTag.value == null) searching = false
    }

    fun toggleTag(tag: String) {
        // Tapping the selected tag again deselects it, so results fall back to the current query.
        _selectedTag.value = if (_selectedTag.value == tag) null else tag
        searching = true
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a SearchViewModel from the app's
         * repository and memory DAO.
         */
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
                SearchViewModel(app.repository, app.database.memoryDao()) as T
        }
    }
}
