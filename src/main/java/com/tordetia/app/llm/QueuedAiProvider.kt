/*
 * Wraps another AiProvider so elevate calls run one at a time behind a mutex, with a count of
 * waiting plus running calls capped at maxQueueSize. Observers can watch queueSize and
 * isProcessing as StateFlows. Each call reserves a slot before it waits for the lock and releases
 * it when it finishes.
 */
package com.tordetia.app.llm

import com.tordetia.app.ai.AiProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Queue wrapper around an AiProvider.
 * Serializes calls and exposes the current queue size and processing state.
 */
class QueuedAiProvider(
    private val delegate: AiProvider,
    private val maxQueueSize: Int = 50,
) : AiProvider {

    private val mutex = Mutex()
    private val _queueSize = MutableStateFlow(0)
    val queueSize: StateFlow<Int> = _queueSize.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    override suspend fun elevate(text: String, systemPrompt: String, model: String?, maxOutputTokens: Int?): Result<String> {
        // Atomically reserve a queue slot; reject when the queue is already full.
        var rejected = false
        // update may run its lambda more than once under contention, so both branches set rejected
        // and only the last run's result counts. With maxQueueSize 50 and 50 calls already
        // counted, the 51st call is turned away and the count stays at 50.
        _queueSize.update { current ->
            if (current >= maxQueueSize) {
                rejected = true
                current
            } else {
                rejected = false
                current + 1
            }
        }
        if (rejected) {
            return Result.failure(IllegalStateException("AI queue full ($maxQueueSize). Wait for the current job to finish."))
        }
        return try {
            mutex.withLock {
                _isProcessing.value = true
                try {
                    delegate.elevate(text, systemPrompt, model, maxOutputTokens)
                } finally {
                    _isProcessing.value = false
                }
            }
        } finally {
            // This runs whether the delegate returns, throws or the caller is cancelled, so the
            // slot reserved above is given back, and the count is kept from going below zero.
            _queueSize.update { (it - 1).coerceAtLeast(0) }
        }
    }
}
