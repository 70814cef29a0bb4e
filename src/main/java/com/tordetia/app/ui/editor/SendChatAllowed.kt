package com.tordetia.app.ui.editor

import kotlin.jvm.internal.Ref

// Builds the chat system prompt from the current note and the last 8 chat messages, then asks
// the AI provider for an elevated answer and stores the result in the shared answer reference.
internal class SendChatAllowed(
    private val viewModel: EditorViewModel,
    private val answer: Ref.ObjectRef<Result<String>>,
    private val text: String,
) {
    suspend operator fun invoke() {
        val snapshot = viewModel.currentNoteText()
        // Fewer than 8 messages are all kept; with none, the history section stays in the prompt
        // but empty.
        val history = viewModel._chatMessages.value
            .takeLast(8)
            .joinToString("\n") { (if (it.fromUser) "Student" else "Assistant") + ": " + it.text }
        val system = viewModel.chatSystem(snapshot) +
            "\nThe student's page note:\n$snapshot\nConversation so far:\n$history"
        // Overwrites any earlier result held in the shared reference.
        answer.element = viewModel.aiProvider.elevate(text, system)
    }
}
