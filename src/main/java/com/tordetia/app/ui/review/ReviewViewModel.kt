package com.tordetia.app.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Flashcard
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.db.QuestionCount
import com.tordetia.app.ui.common.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** The review hub: every card (null until loaded), the decks, and practice questions per material. */
class ReviewViewModel(app: TordetiaApp) : ViewModel() {

    val cards: StateFlow<List<Flashcard>?> = app.flashcards.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val decks: StateFlow<List<Deck>> = app.flashcards.observeDecks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val documents: StateFlow<List<MemoryDocument>> = app.memory.observeDocuments()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val questionCounts: StateFlow<List<QuestionCount>> = app.database.materialDao().observeQuestionCounts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = viewModelFactory { ReviewViewModel(app) }
    }
}
