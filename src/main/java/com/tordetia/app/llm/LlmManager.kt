package com.tordetia.app.llm

import com.tordetia.app.ai.AiException
import com.tordetia.app.ai.AiProvider
import com.tordetia.app.platform.AppDirs
import com.tordetia.app.platform.DesktopInfo
import java.io.File
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The on-device AI manager: model state, downloads and generation.
 *
 * Generation is strictly one-at-a-time: every completion serializes on one
 * [Mutex]. The queue cap bounds waiters.
 */
class LlmManager(
    private val store: LlmStore,
    /**
     * Models this install may use, supplied as a callback so the manager
     * re-evaluates it on every call. Default: the full catalog.
     */
    private val allowedModels: () -> Set<String> = { LlmCatalog.ALL.map { it.id }.toSet() },
) {
    private val engine = LlmEngine()
    private val downloader = LlmDownloader()
    private val modelDir = File(AppDirs.files, LlmDownloader.LLM_DIR)

    private val generationLock = Mutex()
    private val downloadLock = Mutex()

    private val _queueSize = MutableStateFlow(0)
    /** Pending local AI jobs. */
    val queueSize: StateFlow<Int> = _queueSize.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    /** True while a generation owns the model. */
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    private val _status = MutableStateFlow<LlmStatus>(LlmStatus.Idle)
    val status: StateFlow<LlmStatus> = _status.asStateFlow()

    /** User-facing preferences (selection, enable, downloads). */
    val settings: Flow<LlmSettings> = store.settings

    /** The machine can run on-device AI (64-bit). */
    fun isSupported(): Boolean = DesktopInfo.is64BitSupported

    /** Installed RAM in MB. */
    fun deviceRamMb(): Long = DesktopInfo.totalRamMb()

    // ── State refresh ──────────────────────────────────────────────────────────

    /**
     * Reconcile [status] and the recorded downloads with what's actually on disk.
     * Never downloads anything.
     */
    suspend fun refresh() {
        if (!isSupported()) {
            _status.value = LlmStatus.Unsupported
            return
        }
        // checkFingerprint may delete and unrecord a file whose digest doesn't match.
        for (model in LlmCatalog.ALL) {
            // This runs before onDisk is computed, so a file deleted for a digest mismatch is
            // treated as not on disk below.
            checkFingerprint(model)
        }
        val current = store.current()
        val onDisk = LlmCatalog.ALL
            .filter { isVerified(it) }
            .map { it.id }
            .toSet()
        // Only allowed models can be selected. Recording below uses onDisk, so a verified but
        // disallowed file is still recorded.
        val usable = onDisk intersect allowedModels()
        val recorded = current.downloadedIds
        // Verified on disk but not recorded: record it.
        for (id in onDisk - recorded) {
            val model = LlmCatalog.byId(id) ?: continue
            try {
                store.markDownloaded(model.id, null)
            } catch (e: Exception) {
                // best effort
            }
        }
        // Recorded but no longer on disk: unrecord it, and drop a wrong-size leftover.
        // A download in flight has no finished file yet, so it is skipped.
        val downloadingId = (_status.value as? LlmStatus.Downloading)?.modelId
        for (id in recorded - onDisk) {
            // A download in flight is still recorded but has no verified file yet; unrecording it
            // here would lose it.
            if (id == downloadingId) continue
            try {
                store.unmarkDownloaded(id)
            } catch (e: Exception) {
                // best effort
            }
            LlmCatalog.byId(id)?.let { model ->
                val f = modelFile(model)
                // Only a file with the wrong size is removed. A missing file needs no cleanup.
                if (f.isFile && f.length() != model.sizeBytes) {
                    runCatching { f.delete() }
                }
            }
        }
        val selected = LlmCatalog.resolveLocalModel(
            current.selectedModelId,
            current.downloadedModelId,
            usable,
            deviceRamMb(),
        )?.takeIf { isVerified(it) }
        // Don't clobber an in-flight download's Downloading status.
        if (_status.value is LlmStatus.Downloading) return
        _status.value = when {
            selected != null -> LlmStatus.Ready(selected.id)
            // intersect keeps the catalog's order, so this is the first allowed, verified model in
            // catalog order.
            usable.isNotEmpty() -> LlmStatus.Ready(usable.first())
            else -> LlmStatus.Idle
        }
    }

    /** Verified = the file exists and has the catalog's exact size. */
    private fun isVerified(model: LlmModel): Boolean {
        val f = modelFile(model)
        if (!f.isFile || f.length() != model.sizeBytes) return false
        return true
    }

    /** Signature of a file's current state (name, length, mtime); a hashed file is remembered by it. */
    private fun stamp(f: File): String = "${f.name}:${f.length()}:${f.lastModified()}"

    /**
     * Check [model]'s on-disk file against its pinned SHA-256, hashing it only when
     * its stamp hasn't been fingerprinted before. Returns true = trusted (or not
     * pinned); false = missing, wrong size, unreadable, or a digest mismatch. A
     * mismatching file is deleted and unrecorded.
     */
    private suspend fun checkFingerprint(model: LlmModel): Boolean {
        val f = modelFile(model)
        // A wrong-size file is only rejected here. refresh() drops its record and deletes it.
        if (!isVerified(model)) return false // size already wrong — nothing to trust
        val pinned = model.sha256 ?: return true
        // The stamp includes length and mtime, so a file rewritten in place no longer matches and
        // is hashed again.
        if (stamp(f) in store.fingerprinted()) return true // already hashed in this state
        val digest = withContext(Dispatchers.IO) {
            // A file that can't be read reports false, but it is neither deleted nor unrecorded.
            runCatching { LlmSha256.hex(f) }.getOrNull()
        } ?: return false
        if (digest.equals(pinned, ignoreCase = true)) {
            store.markFingerprinted(stamp(f))
            return true
        }
        // Damaged file: unload it if loaded, delete it, forget the record.
        generationLock.withLock {
            if (engine.loadedFileName == f.name) engine.unload()
            runCatching { f.delete() }
        }
        try {
            store.unmarkDownloaded(model.id)
        } catch (e: Exception) {
            // best effort
        }
        return false
    }

    /** The allowed, verified local model to run inference with, if any. */
    private suspend fun resolveInferenceModel(): LlmModel? {
        val current = store.current()
        val allowed = allowedModels()
        val verified = LlmCatalog.ALL
            .filter { allowed.contains(it.id) && isVerified(it) }
            .map { it.id }
            .toSet()
        return LlmCatalog.resolveLocalModel(
            current.selectedModelId,
            current.downloadedModelId,
            verified,
            deviceRamMb(),
        )
    }

    /** Does the current build's model catalog include [modelId]? */
    fun isAllowed(modelId: String): Boolean = modelId in allowedModels()

    /* ── Capacity ── */

    /** The model this machine's RAM *and* the given free disk both allow, from
     *  the allowed set. Null when none fits. */
    fun modelForPlan(freeDiskMb: Long): LlmModel? =
        LlmCatalog.recommendedFor(deviceRamMb(), freeDiskMb, allowedModels())

    /**
     * Download the model this machine fits best (or just record it when it's
     * already on disk), then mark auto-download done and refresh state. Failures
     * don't abort the flow; download() reports them via [status].
     */
    suspend fun downloadForPlan(freeDiskMb: Long) {
        if (!isSupported()) return
        val model = modelForPlan(freeDiskMb) ?: return
        // This checks size only. The refresh() at the end also checks the digest and removes a
        // mismatching file.
        if (isVerified(model)) {
            try {
                store.markDownloaded(model.id, null)
            } catch (e: Exception) {
                // best effort
            }
        } else {
            try {
                download(model.id)
            } catch (e: CancellationException) {
                // Cancellation must propagate; every other failure has already been written to
                // status by download().
                throw e
            } catch (e: Exception) {
                // status already reflects the failure
            }
        }
        try {
            // Marked done even when the download failed, so this plan step is not repeated.
            store.markAutoDownloadDone()
        } catch (e: Exception) {
            // best effort
        }
        refresh()
    }

    /** Is this model's file present with the catalog's size. */
    fun isOnDisk(model: LlmModel): Boolean = isVerified(model)

    /** Download [modelId] under the download lock, reporting progress and outcome via [status]. */
    suspend fun download(modelId: String) {
        // This is a separate lock from generationLock, so completions keep running during a
        // download.
        downloadLock.withLock {
            val model = LlmCatalog.byId(modelId)
            if (model == null) { _status.value = LlmStatus.Failed("Unknown model $modelId."); return@withLock }
            if (!isSupported()) { _status.value = LlmStatus.Unsupported; return@withLock }
            // Already on disk and trusted: just record it.
            if (checkFingerprint(model)) {
                // For an unpinned model this records a null digest.
                store.markDownloaded(model.id, model.sha256)
                _status.value = LlmStatus.Ready(model.id)
                return@withLock
            }

            _status.value = LlmStatus.Downloading(model.id, 0L, model.sizeBytes)
            try {
                val file = downloader.download(model) { done, total ->
                    _status.value = LlmStatus.Downloading(model.id, done, total)
                }
                // Unpinned models record the digest of the downloaded bytes, if it can be computed.
                val digest = model.sha256 ?: runCatching { LlmSha256.hex(file) }.getOrNull()
                // Pinned models: stamp the file so checkFingerprint() doesn't rehash it.
                if (model.sha256 != null) store.markFingerprinted(stamp(file))
                store.markDownloaded(model.id, digest)
                _status.value = LlmStatus.Ready(model.id)
            } catch (e: CancellationException) {
                // Rethrow first so cancellation propagates instead of being reported as a failure.
                throw e
            } catch (e: SSLException) {
                // TLS failures get a hint about the network and the clock instead of the raw message.
                _status.value = LlmStatus.Failed(
                    "Couldn't reach the model server securely. Check your internet, then make sure " +
                        "the phone's date & time are correct.",
                )
            } catch (e: Exception) {
                _status.value = LlmStatus.Failed(e.message ?: "Download failed.")
            }
        }
    }

    /* ── Generation ── */

    /**
     * Run one completion, serialized behind the single generation lock. Lazy-loads
     * the model on first use. Missing or unloadable models are reported as a
     * [Result.failure]; a full queue is rejected right away.
     */
    suspend fun complete(
        system: String,
        userText: String,
        /** Explicit token ceiling; null = dynamic budget. */
        maxTokens: Int? = null,
    ): Result<String> {
        var rejected = false
        // The full-queue check and the increment happen in one atomic update, so concurrent
        // callers can't both slip past the cap. The 33rd caller waiting or running is rejected
        // without touching the lock.
        _queueSize.update { n -> rejected = n >= MAX_QUEUE; if (rejected) n else n + 1 }
        if (rejected) {
            return Result.failure(IllegalStateException("Local AI queue full ($MAX_QUEUE). Try again after the current job finishes."))
        }
        try {
            return generationLock.withLock {
                _isProcessing.value = true
                try {
                    if (!isSupported()) {
                        // This returns from complete() itself. Both finally blocks still run, so
                        // isProcessing and queueSize are reset.
                        return Result.failure(AiException.unexpected("This computer can't run the on-device AI (it needs a 64-bit computer)."))
                    }
                    val model = resolveInferenceModel()
                    if (model == null) {
                        val current = store.current()
                        val reason = if (current.downloadedIds.isEmpty())
                            "The on-device AI model isn't downloaded yet. It downloads by itself; see Settings → On-device AI."
                        else
                            "The on-device model files look damaged — Tordetia will re-download them on the next app start, or re-download now in Settings → On-device AI."
                        return Result.failure(AiException.unexpected(reason))
                    }
                    // Reuse the model when already resident; load from disk otherwise.
                    val file = modelFile(model)
                    // The engine is keyed by file name, not model id, so switching to a model with
                    // another file forces a load.
                    if (engine.loadedFileName != file.name) {
                        _status.value = LlmStatus.Loading(model.id)
                        engine.load(file, model.contextTokens).onFailure { e ->
                            _status.value = LlmStatus.Failed(e.message ?: "Model failed to load.")
                            // The lambda is inline, so this returns from complete() with the load
                            // error. The lock and both finally blocks still unwind.
                            return Result.failure(e)
                        }
                    }
                    _status.value = LlmStatus.Ready(model.id)

                    // A system prompt ending in "/think" asks for reasoning. The
                    // trailing directive is stripped, and thinking models get
                    // " /think" or " /no_think" appended; other models get the
                    // prompt without it.
                    val wantsThinking = system.trimEnd().endsWith(AiProvider.THINK)
                    // For example, "Summarize. /think " becomes "Summarize."; a thinking model
                    // then gets "Summarize. /think". A prompt without the directive is passed
                    // through unchanged.
                    val withoutDirective = if (wantsThinking) system.trimEnd().removeSuffix(AiProvider.THINK).trimEnd() else system
                    val effectiveSystem = when {
                        !model.thinking -> withoutDirective
                        wantsThinking -> "$withoutDirective ${AiProvider.THINK}"
                        else -> "$withoutDirective ${LlmEngine.NO_THINK}"
                    }

                    // Engine-chosen budget unless the caller pins an explicit ceiling.
                    val budget = maxTokens?.coerceIn(128, LlmEngine.MAX_OUTPUT_TOKENS) ?: LlmEngine.budgetFor(userText)
                    engine.complete(effectiveSystem, userText, maxTokens = budget)
                } finally {
                    _isProcessing.value = false
                }
            }
        } finally {
            // This runs on every exit, including early failure returns, exceptions and
            // cancellation while waiting for the lock. It undoes the increment so the count stays
            // accurate, and never drops below 0.
            _queueSize.update { n -> (n - 1).coerceAtLeast(0) }
        }
    }

    suspend fun unload() {
        engine.unload()
    }

    /**
     * Load the selected, verified model ahead of use. No inference. Skips on an
     * unsupported machine, when the model is already loaded, or when RAM is below
     * the model's minimum.
     */
    suspend fun preloadIfReady() {
        if (!isSupported()) return
        val model = resolveInferenceModel() ?: return
        val f = modelFile(model)
        // Checked before taking the lock so a preload of the resident model doesn't wait behind a
        // running generation.
        if (engine.isLoaded && engine.loadedFileName == f.name) {
            return
        }
        // Below the model's minimum RAM, the model is loaded lazily by complete() instead.
        if (deviceRamMb() < model.minRamMb) return
        generationLock.withLock {
            // Checked again because a completion may have loaded this model while we waited for
            // the lock.
            if (engine.isLoaded && engine.loadedFileName == f.name) return@withLock
            // Don't clobber an in-flight Downloading status.
            setStatusUnlessDownloading(LlmStatus.Loading(model.id))
            engine.load(f, model.contextTokens).onFailure { e ->
                setStatusUnlessDownloading(LlmStatus.Failed(e.message ?: "Model failed to load."))
                return@withLock
            }
            setStatusUnlessDownloading(LlmStatus.Ready(model.id))
        }
    }

    private fun setStatusUnlessDownloading(next: LlmStatus) {
        if (_status.value is LlmStatus.Downloading) return
        _status.value = next
    }

    // ── Persisted preference passthroughs ──

    suspend fun storeSetEnabled(on: Boolean) {
        store.setEnabled(on)
    }

    suspend fun storeSelectModel(id: String) {
        store.selectModel(id)
        // Refresh first so status and the resolved model reflect the new selection before
        // preloading.
        refresh()
        preloadIfReady()
    }

    private fun modelFile(model: LlmModel): File = File(modelDir, model.fileName)

    companion object {
        /** Max queued local AI jobs before a clear "busy" error. */
        const val MAX_QUEUE = 32
    }
}
