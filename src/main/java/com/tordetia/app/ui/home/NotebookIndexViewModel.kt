package com.tordetia.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.ui.common.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** The live notebooks, sections and pages the notebook index outlines. */
class NotebookIndexViewModel(app: TordetiaApp) : ViewModel() {
    private val db = app.database

    val notebooks: StateFlow<List<Notebook>> = app.repository.observeNotebooks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val sections: StateFlow<List<Section>> = db.sectionDao().observeLive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val pages: StateFlow<List<Page>> = db.pageDao().observeLive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = viewModelFactory { NotebookIndexViewModel(app) }
    }
}
