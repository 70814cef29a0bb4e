/*
 * Backs the page list of one section by exposing the section and its pages as shared state flows,
 * plus a flag that turns true once the first page list has arrived. Create, rename, pin, delete
 * and restore each launch one repository call in viewModelScope. Create chooses a writing mode
 * from pen availability, the last mode used and the auto-elevate setting. Create and rename
 * failures become readable text in createError, and the companion factory builds the model from
 * the app's repository, settings and pen.
 */
package com.tordetia.app.ui.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.Templates
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.platform.PenAvailability

import kotlin.reflect.KClass

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PagesViewModel(
    private val repo: NoteRepository,
    private val sectionId: String,
    private val settings: SettingsRepository,
    pen: PenAvailability
) : ViewModel() {

    /**
     * Re-exposes the pen flow; create reads only its current value when it runs.
     */
    val penAvailable: StateFlow<Boolean> = pen.available

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for 5 s after the last collector
     * leaves, so a brief resubscription reuses it; the value is null until the first emission.
     */
    val section: StateFlow<Section?> = repo.observeSection(sectionId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Starts as emptyList, which looks the same as a section with no pages; pagesLoaded tells the
     * two apart.
     */
    val pages: StateFlow<List<Page>> = repo.observePages(sectionId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** True once the first page list has loaded. */
    var pagesLoaded by mutableStateOf(false); private set
    init {
        // A separate collection; first() suspends for the first emitted list, then cancels, so the
        // flag flips once and stays true.
        viewModelScope.launch { repo.observePages(sectionId).first(); pagesLoaded = true }
    }

    /** Human-readable error from a failed create/rename (duplicate title or other failure) — null when fine. */
    val createError = MutableStateFlow<String?>(null)

    // write=true asks for pen mode when a pen is available; the final mode
    // comes from WritingMode.forNewPage with the last mode and auto-elevate setting.
    fun create(title: String, template: String = "Blank", write: Boolean = false, onCreated: (String) -> Unit) =
        viewModelScope.launch {
            val autoPen = write && penAvailable.value
            // Each first() takes a single snapshot of the settings flow rather than following
            // later changes.
            val lastMode = settings.lastWritingMode.first()
            val appSettings = settings.settings.first()
            val mode = WritingMode.forNewPage(autoPen, lastMode, appSettings.autoElevate)
            // The String returned by createPage goes to onCreated; on any failure onCreated is not
            // called and only createError is set.
            runCatching {
                repo.createPage(sectionId, title, Templates.markdown(template), writingMode = mode.name)
            }.onSuccess(onCreated)
             .onFailure { e ->
                 createError.value = if (e is NoteRepository.DuplicatePageTitleException)
                     "A page named \"${e.title}\" already exists — pick a different title"
                 else "Couldn't create the page"
             }
        }

    fun togglePin(pageId: String, pinned: Boolean) =
        viewModelScope.launch { repo.togglePagePin(pageId, pinned) }

    fun rename(pageId: String, title: String) =
        viewModelScope.launch {
            // Rename has no success callback; duplicate titles get the specific message, other
            // failures a generic one.
            runCatching { repo.renamePage(pageId, title) }
                .onFailure { e ->
                    createError.value = if (e is NoteRepository.DuplicatePageTitleException)
                        "A page named \"${e.title}\" already exists — pick a different title"
                    else "Couldn't rename the page"
                }
        }

    fun delete(pageId: String) = viewModelScope.launch { repo.deletePage(pageId) }
    fun restore(pageId: String) = viewModelScope.launch { repo.restorePage(pageId) }

    companion object {
        fun factory(app: TordetiaApp, sectionId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // modelClass and extras are ignored; the factory always returns a PagesViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
                    PagesViewModel(
                        app.repository,
                        sectionId,
                        app.settings,
                        app.pen
                    ) as T
            }
    }
}
