package com.tordetia.app.ui.review

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.ui.common.viewModelFactory
import com.tordetia.app.util.MemoryText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Study chat over the whole library: each question is answered by the app's AI from the notes and
 * materials that match it. Every answer spends one AI action; a failed answer hands it back.
 */
class StudyViewModel(private val app: TordetiaApp) : ViewModel() {
    private val _messages = MutableStateFlow<List<StudyMessage>>(emptyList())
    val messages: StateFlow<List<StudyMessage>> = _messages.asStateFlow()

    /** True while an answer is on its way; a new question waits until it is back. */
    var busy by mutableStateOf(false)
        private set

    fun send(text: String) {
        val question = text.trim()
        if (question.isEmpty() || busy) return
        // The question shows before the answer starts, so the chat stays in order.
        _messages.value = _messages.value + StudyMessage(true, question)
        busy = true
        viewModelScope.launch {
            // Null means the AI action was refused and a prompt has been shown.
            val answer = app.entitlements.aiAction { runCatching { app.aiProvider.elevate(question, systemFor(question)).getOrThrow() } }
            busy = false
            val reply = when {
                answer == null -> "This week's AI actions are used up, so I can't answer that yet. See Settings → Plan."
                answer.isFailure -> "Sorry, I couldn't answer right now: ${answer.exceptionOrNull()?.message ?: "unknown error"}"
                else -> answer.getOrThrow().trim().ifEmpty { return@launch }
            }
            _messages.value = _messages.value + StudyMessage(false, reply)
        }
    }

    fun clear() {
        _messages.value = emptyList()
    }

    /** The tutor's instructions with the notes and materials that match [question]. */
    internal suspend fun systemFor(question: String): String {
        val notes = app.database.pageDao().getAllLive()
            .map { it to MemoryText.scoreFragment(it.bodyContent, it.title, question) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(3)
            .joinToString("") { (page, _) -> "\n- ${page.title.ifBlank { "Untitled page" }}: ${page.bodyContent.take(600)}" }
        val materials = MemoryText.buildContextBlock(app.memory.topChunks(question)).orEmpty()
        return "You are a calm, precise study tutor. Answer the student's question from YOUR NOTES " +
            "and YOUR MATERIALS only; if they don't cover it, say so plainly. When asked to quiz, " +
            "ask one question at a time. Keep answers short and never invent facts." +
            (if (notes.isNotEmpty()) "\nYOUR NOTES:$notes" else "") +
            "\n" + materials
    }

    companion object {
        fun factory(app: TordetiaApp): ViewModelProvider.Factory = viewModelFactory { StudyViewModel(app) }
    }
}
