package com.tordetia.app.llm

import com.tordetia.app.ai.AiException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.ladenthin.llama.LlamaModel
import net.ladenthin.llama.parameters.InferenceParameters
import net.ladenthin.llama.parameters.ModelParameters
import net.ladenthin.llama.value.Pair

/**
 * On-device inference engine (llama.cpp via the Java bindings): a single GGUF model, CPU-only,
 * chat completions through the model's own template, and "thinking" blocks stripped from the
 * output — including when the prompt appends the <c>/no_think</c> soft-switch.
 *
 * One model at a time, guarded by a mutex. Loading is explicit ([load]); inference on an unloaded
 * engine fails fast. Loading and inference run on [Dispatchers.Default] and return a [Result].
 */
class LlmEngine {

    private val lock = Mutex()
    private var model: LlamaModel? = null

    /** Filename of the GGUF currently resident on the engine, or null if nothing is loaded. */
    @Volatile
    var loadedFileName: String? = null
        private set

    @get:JvmName("isLoaded")
    val isLoaded: Boolean
        get() = model != null

    /**
     * (Re)loads [file] if it isn't already the resident model. [contextTokens] sizes the context.
     * Returns a failure rather than throwing if loading fails.
     */
    suspend fun load(file: File, contextTokens: Int): Result<Unit> = withContext(Dispatchers.Default) {
        lock.withLock {
            // Only the file name is compared, so a same-named file from another directory counts
            // as already loaded.
            if (model != null && loadedFileName == file.name) return@withContext Result.success(Unit)
            // Release any previous model before allocating a new one.
            runCatching { model?.close() }
            model = null
            loadedFileName = null

            // On failure both fields stay null, and the previous model is already released, so the
            // engine ends up unloaded.
            runCatching {
                val params = ModelParameters()
                    .setModel(file.absolutePath)
                    .setCtxSize(contextTokens)
                    .setThreads(INFERENCE_THREADS)
                    .setGpuLayers(0) // CPU-only.
                model = LlamaModel(params)
                // Set only after construction succeeds, so the id never names a model that failed
                // to load.
                loadedFileName = file.name
            }
        }
    }

    /** Unloads the resident model. Safe to call when nothing is loaded. */
    suspend fun unload() = lock.withLock {
        runCatching { model?.close() }
        model = null
        loadedFileName = null
    }

    /**
     * Runs a single chat completion (system + one user turn) and returns the assistant text with
     * any in-text <c>&lt;think&gt;</c> block stripped, trimmed. The engine must be [load]ed first.
     */
    suspend fun complete(
        system: String,
        userText: String,
        temperature: Float = 0.3f,
        // Budget scaled to the input size, capped.
        maxTokens: Int = budgetFor(userText),
    ): Result<String> = withContext(Dispatchers.Default) {
        lock.withLock {
            // Read under the lock, so an unload cannot close the model mid-inference.
            val loaded = model
                ?: return@withContext Result.failure(AiException.unexpected("Local model is not loaded."))
            runCatching {
                // The switch is removed from the prompt and sent as a template kwarg instead.
                val noThinking = system.trimEnd().endsWith(NO_THINK)
                val params: InferenceParameters = InferenceParameters.empty()
                    .withMessages(
                        if (noThinking) system.trimEnd().removeSuffix(NO_THINK).trimEnd() else system,
                        listOf(Pair("user", userText)),
                    )
                    .withUseChatTemplate(true)
                    .withTemperature(temperature)
                    .withNPredict(maxTokens)
                    .let { if (noThinking) it.withChatTemplateKwargs(mapOf("enable_thinking" to "false")) else it }

                val raw = loaded.chatCompleteText(params)
                    ?: throw AiException.empty("The local model returned nothing.")
                val cleaned = stripThinking(raw).trim()
                // Output made only of a thinking block counts as empty.
                if (cleaned.isBlank()) throw AiException.empty("The local model returned nothing.")
                cleaned
            }
        }
    }

    companion object {
        /** In-text reasoning block some templates emit. */
        private val THINK_BLOCK = Regex("(?is)<think>.*?</think>")

        /** Soft-switch that disables thinking at the template level (output is still stripped). */
        const val NO_THINK = "/no_think"

        /** Ceiling for the output token budget. */
        const val MAX_OUTPUT_TOKENS = 1536

        /**
         * Scales the output budget to the input: about `input/3` estimated tokens plus some slack,
         * kept between 512 and [MAX_OUTPUT_TOKENS].
         */
        internal fun budgetFor(userText: String): Int {
            val approxInputTokens = userText.length / 3
            // For example, 600 chars gives 456, raised to 512; 3000 gives 1256; 6000 gives 2256,
            // capped at 1536. Empty input gives 512.
            return (approxInputTokens + 256).coerceIn(512, MAX_OUTPUT_TOKENS)
        }

        /** Half the available cores, between 1 and 4. */
        private val INFERENCE_THREADS: Int =
            (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)

        /**
         * Strips the reasoning block (closed, or an unterminated tail) and returns text after the
         * last closing tag.
         */
        internal fun stripThinking(raw: String): String {
            // Case-insensitive, and dot matches newlines; the lazy match removes each closed block
            // separately.
            var text = THINK_BLOCK.replace(raw, "")
            // If the block never closed, drop everything from the opening tag to the end.
            val openIdx = text.indexOf("<think>", ignoreCase = true)
            // For example, "abc<think>xyz" becomes "abc".
            if (openIdx >= 0) text = text.substring(0, openIdx)
            // Keep only what follows the last closing tag.
            return text.substringAfterLast("</think>")
        }

        /** Approximate minimum RAM (MB) required to load a model. */
        const val MIN_RAM_MB = 1800L

        /** Minimum SDK level. */
        const val MIN_SDK = 28
    }
}
