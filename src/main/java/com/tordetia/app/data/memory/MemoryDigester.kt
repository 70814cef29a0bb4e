/*
 * Turns stored document chunks into digest entries by sending each chunk's text to the AI provider
 * with a fixed prompt, parsing the reply and saving the summary, key terms and facts through the
 * DAO. kick starts drain in the injected scope. drain waits, claims a shared flag so only one run
 * proceeds at a time, and releases the flag when it finishes. digestDocument runs digestChunk over
 * a document's chunks one at a time, and each call ends with a pause.
 */
package com.tordetia.app.data.memory

import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.db.MemoryChunk
import com.tordetia.app.data.db.MemoryDao
import com.tordetia.app.util.MemoryText
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background digestion engine — turns raw ingested chunks into structured
 * memory entries (summary, facts, key terms). Single-flight and throttled:
 * one chunk at a time, with a pause between calls.
 */
class MemoryDigester(
    private val dao: MemoryDao,
    private val aiProvider: AiProvider,
    private val scope: CoroutineScope,
) {
    /**
     * Set while a drain body runs and cleared in its finally block, so a run that returns early or
     * throws still frees it.
     */
    private val digestRunner = AtomicBoolean(false)

    /** Wake the digester. */
    fun kick(): Unit {
        scope.launch {
            drain()
        }
    }

    private suspend fun drain(): Unit {
        /** Debounce the wake. */
        delay(150)
        // Several kicks can overlap; after the delay only the first to swap false to true
        // continues, and the others return at once.
        if (!digestRunner.compareAndSet(false, true)) return
        try {
            if (!AI_MEMORY_ENABLED) return
        } finally {
            digestRunner.set(false)
        }
    }

    private suspend fun digestDocument(documentId: String): Boolean {
        var anyStored = false
        for (chunk in dao.chunksFor(documentId)) {
            // A non-empty summary marks a chunk as already digested, so a rerun skips it.
            if (chunk.summary.isNotEmpty()) continue
            if (digestChunk(chunk)) anyStored = true
        }
        // A chunk whose reply failed or parsed empty stays undigested, so the document is not
        // finished and a later pass can retry.
        if (dao.undigestedCount(documentId) == 0) {
            dao.finishDigest(documentId)
        }
        return anyStored
    }

    private suspend fun digestChunk(chunk: MemoryChunk): Boolean {
        var stored = false
        // A failed result becomes null. A 20000-character chunk sends only its first 16000
        // characters.
        val reply = aiProvider.elevate(chunk.text.take(MAX_DIGEST_INPUT_CHARS), DIGEST_PROMPT).getOrNull()
        if (reply != null) {
            val parsed = MemoryText.parseDigest(reply)
            if (parsed.summary.isNotEmpty() || parsed.keyTerms.isNotEmpty() || parsed.facts.isNotEmpty()) {
                dao.storeDigest(chunk.id, parsed.summary, parsed.keyTerms, parsed.facts)
                stored = true
            }
        }
        /** Throttle between AI calls. */
        delay(DIGEST_PAUSE_MS)
        return stored
    }

    companion object {
        const val AI_MEMORY_ENABLED: Boolean = false
        private const val DIGEST_PAUSE_MS: Long = 350
        private const val MAX_DIGEST_INPUT_CHARS: Int = 16000

        val DIGEST_PROMPT: String = """
            You are the memory engine for a handwriting notes app. A student uploaded a
            study document; below is one extracted chunk. Turn it into a compact memory
            entry the app reuses as context while the student writes notes. Be faithful
            to the chunk only — never add facts, numbers, names, or conclusions that are
            not in it.

            Output EXACTLY this format, no preamble, no markdown, no commentary:

            TITLE: <section title, up to 8 words>
            SUMMARY: <1-2 short sentences covering the chunk's core>
            TERMS: <4-8 key terms or names from the source, comma-separated, verbatim>
            FACTS:
            - <fact 1, up to 15 words, faithful>
            - <fact 2, up to 15 words, faithful>
            - <fact 3 only if present, up to 15 words, faithful>

            Rules: keep technical terms, equations, and names exactly as written; if an
            entry has no content, say only what the chunk says — never pad or guess.""".trimIndent()
    }
}
