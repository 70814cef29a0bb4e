package com.tordetia.app.ai

import com.tordetia.app.util.MathText

// Wraps any real provider and normalizes its output into plain-text / Unicode
// math (MathText.toUnicode). Failures from the delegate pass through unchanged.
internal class PlainMathAiProvider(
    private val delegate: AiProvider,
) : AiProvider {
    /**
     * Only successful text is converted. An exception thrown by toUnicode propagates rather than
     * becoming a failed Result, because map is not mapCatching.
     */
    override suspend fun elevate(text: String, systemPrompt: String, model: String?, maxOutputTokens: Int?): Result<String> =
        delegate.elevate(text, systemPrompt, model, maxOutputTokens).map(MathText::toUnicode)
}
