package com.tordetia.app.llm

import com.tordetia.app.ai.AiException
import com.tordetia.app.ai.AiProvider

import kotlinx.coroutines.flow.first

/**
 * [AiProvider] backed by the on-device model.
 *
 * Returns a clear user-facing failure when the on-device tier is turned off.
 */
class LocalAiProvider(private val manager: LlmManager) : AiProvider {

    override suspend fun elevate(
        text: String,
        systemPrompt: String,
        model: String?,
        maxOutputTokens: Int?,
    ): Result<String> {
        // Settings are read once per call, so toggling the tier applies from the next request.
        val settings = manager.settings.first()
        if (!settings.enabled) {
            return Result.failure(
                AiException.unexpected("On-device AI is turned off. Turn it on in Settings → On-device AI."),
            )
        }
        // Reached only when enabled.
        return manager.complete(systemPrompt, text, maxOutputTokens)
    }
}
