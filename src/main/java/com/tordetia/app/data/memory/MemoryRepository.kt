package com.tordetia.app.data.memory

import com.tordetia.app.data.db.MaterialDao
import com.tordetia.app.data.db.MaterialPart
import com.tordetia.app.data.db.MemoryChunk
import com.tordetia.app.data.db.MemoryDao
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.db.MemoryStatus
import com.tordetia.app.util.MemoryText
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Owns the memory pipeline. Observes the document list and extracts every imported
 * document once, sequentially, in a background scope.
 *
 * Imports are queued, not synchronous: [enqueue] persists a PENDING document and returns
 * immediately. Extraction happens off the calling thread, and every state transition is
 * written to the database. Stale PROCESSING rows are reset on the next drain and
 * re-extracted.
 */
class MemoryRepository(
    private val dao: MemoryDao,
    private val extractor: MaterialExtractor,
    private val digester: MemoryDigester,
    private val scope: CoroutineScope,
    /** Structured index (parts, page counts, retry). Optional. */
    private val materials: MaterialDao? = null,
    /** Where imports are copied to. When set, the repository owns the source file:
     *  copy-in on enqueue, delete on remove. */
    private val storeDir: File? = null
) {
    private val extractionRunner = AtomicBoolean(false)

    fun observeDocuments(): Flow<List<MemoryDocument>> = dao.observeDocuments()

    /**
     * Queue one imported material for extraction. Persists a PENDING row and kicks the
     * single-runner drain. With storeDir set, the file is copied into the store first;
     * when the copy fails the original path is kept.
     */
    suspend fun enqueue(sourcePath: String, displayName: String, mimeType: String, kind: String? = null): String? {
        // A null from copyIn falls back to the original source path.
        val stored = storeDir?.let { copyIn(File(sourcePath), it) } ?: sourcePath
        val doc = MemoryDocument(
            displayName = displayName,
            sourceUri = stored,
            mimeType = mimeType.ifBlank { "application/octet-stream" },
            status = MemoryStatus.PENDING,
            kind = kind ?: MaterialKind.guess(displayName).name
        )
        dao.upsertDocument(doc)
        kick()
        return doc.id
    }

    /** Copies [source] into [dir]. Returns the stored path, null when the copy fails. */
    private fun copyIn(source: File, dir: File): String? = runCatching {
        // Returns null from copyIn itself, because runCatching is inline.
        if (!source.isFile) return null
        dir.mkdirs()
        // Characters outside the allowed set become "_", e.g. "résumé.pdf" becomes "r_sum_.pdf"; a
        // blank result falls back to "material".
        val safe = source.name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "material" }
        // An 8-character UUID prefix keeps two imports with the same name from colliding, e.g.
        // "1a2b3c4d-r_sum_.pdf".
        val stored = File(dir, "${UUID.randomUUID().toString().take(8)}-$safe")
        // copyTo does not overwrite an existing target and throws instead; runCatching turns that
        // into null.
        source.copyTo(stored)
        stored.absolutePath
    }.getOrNull()

    /** Retry a failed material: requeue it and re-extract. */
    suspend fun retry(id: String) {
        materials?.requeue(id)
        kick()
    }

    /** Delete the row and, when the store owns the copy, the stored file. */
    suspend fun removeDocument(id: String) {
        // Read before the delete, because the stored path is needed after the row is gone.
        val doc = materials?.document(id)
        dao.deleteDocument(id)
        if (doc != null && storeDir != null) {
            val f = File(doc.sourceUri)
            // Only files whose parent is the store directory are deleted, so an original path kept
            // after a failed copy is never removed.
            if (f.parentFile?.canonicalPath == storeDir.canonicalPath) runCatching { f.delete() }
        }
        kick()
    }

    /** Start (or continue) draining the queue, and the digester. Call after import. */
    fun kick() {
        scope.launch { drainExtraction() }
        digester.kick()
    }

    private suspend fun drainExtraction() {
        // Short debounce before taking the single-runner flag.
        delay(150)
        // Only one drain runs at a time; a kick that finds the flag taken returns and relies on
        // the running loop to pick up its row.
        if (!extractionRunner.compareAndSet(false, true)) return
        try {
            // Reset rows left PROCESSING by an earlier run.
            dao.resetStaleProcessing()
            // READY rows without parts: requeue when the stored file still exists,
            // otherwise rebuild their structure from the chunks already stored.
            materials?.let { m ->
                m.readyWithoutParts().forEach { doc ->
                    if (File(doc.sourceUri).isFile) m.requeue(doc.id)
                    else partsFromOldChunks(doc.id)
                }
            }
            // Crash recovery: documents already extracted but not yet marked READY.
            dao.extractedDocuments().forEach { doc ->
                val count = dao.chunksFor(doc.id).size
                // The stored chunk count becomes the ready count.
                dao.markReady(doc.id, count, System.currentTimeMillis())
            }
            while (true) {
                // The queue is re-read on every pass rather than snapshotted, so rows enqueued
                // during the drain are processed by this same run.
                val doc = dao.queued().firstOrNull() ?: break
                process(doc)
            }
        } finally {
            // Released in finally so a failed or cancelled drain never blocks later kicks.
            extractionRunner.set(false)
        }
        // A row enqueued after the last empty read but before the release is drained here.
        if (dao.queued().isNotEmpty()) scope.launch { drainExtraction() }
    }

    /**
     * Extract exactly one document. Skips it when the PROCESSING claim changes no row.
     */
    private suspend fun process(doc: MemoryDocument) {
        if (dao.claim(doc.id, MemoryStatus.PROCESSING, System.currentTimeMillis()) == 0) return

        try {
            val result = extractor.extractStructured(File(doc.sourceUri), doc.mimeType)
            result.fold(
                onSuccess = { structured ->
                    val built = MaterialStructure.parts(structured)
                    val chunks = ArrayList<MemoryChunk>()
                    for ((partIndex, part) in built.withIndex()) {
                        for (piece in MaterialStructure.chunks(part.body)) {
                            // The orderIndex runs across all parts: parts yielding 2 and 3 pieces
                            // give orderIndexes 0–4.
                            chunks += MemoryChunk(
                                documentId = doc.id,
                                title = part.title,
                                text = piece.text,
                                orderIndex = chunks.size,
                                partIndex = partIndex,
                                page = piece.page
                            )
                        }
                    }
                    // Structure first, then the text.
                    materials?.let { m ->
                        m.replaceParts(doc.id, built.mapIndexed { i, p ->
                            MaterialPart(
                                documentId = doc.id,
                                orderIndex = i,
                                level = p.level,
                                title = p.title,
                                pageStart = p.pageStart,
                                pageEnd = p.pageEnd,
                                chars = p.chars
                            )
                        })
                    }
                    materials?.setPageCount(doc.id, structured.pageCount)
                    dao.storeExtracted(doc.id, chunks)
                    dao.markReady(doc.id, chunks.size, System.currentTimeMillis())
                },
                onFailure = { t ->
                    dao.markFailed(doc.id, t.message ?: "Couldn't read this file.", System.currentTimeMillis())
                }
            )
        } catch (ce: CancellationException) {
            // Rethrown so cancelling the scope stops the drain instead of being recorded as a
            // FAILED row by the catch below.
            throw ce
        } catch (e: Exception) {
            // Never leave the row stuck on PROCESSING: report FAILED and keep the queue draining.
            runCatching {
                // Wrapped so a failing status write cannot escape and abort the drain loop.
                dao.markFailed(doc.id, e.message ?: "Couldn't read this file.", System.currentTimeMillis())
            }
        }
    }

    /** Rebuild part rows for a READY row from the flat chunks it already has.
     *  Contiguous same-title runs become top-level parts. */
    private suspend fun partsFromOldChunks(documentId: String) {
        val m = materials ?: return
        val chunks = dao.chunksFor(documentId)
        val parts = ArrayList<MaterialPart>()
        var lastTitle: String? = null
        for (c in chunks) {
            val title = c.title.ifBlank { "Part ${parts.size + 1}" }
            if (title != lastTitle) {
                parts += MaterialPart(
                    documentId = documentId, orderIndex = parts.size, level = 1,
                    title = title.take(140), pageStart = 0, pageEnd = 0, chars = 0
                )
                lastTitle = title
            }
            val cur = parts.last()
            // The part's character count grows by each chunk's text length, e.g. chunks of 400 and
            // 250 chars give 650.
            parts[parts.lastIndex] = cur.copy(chars = cur.chars + c.text.length)
            // Each chunk points at the part index it was just added to.
            m.setChunkPart(c.id, parts.lastIndex)
        }
        // With no chunks at all, a single placeholder part is still written so the row gets a
        // structure.
        if (parts.isEmpty()) parts += MaterialPart(
            documentId = documentId, orderIndex = 0, level = 1,
            title = "Whole document", pageStart = 0, pageEnd = 0, chars = 0
        )
        m.replaceParts(documentId, parts)
    }

    /**
     * The top scoring chunks for this fragment as (title, text) paired with their score,
     * best first. Empty for a blank fragment or when loading the chunks fails.
     */
    suspend fun topChunks(fragment: String, limit: Int = 3): List<Pair<MemoryText.Chunk, Int>> {
        if (fragment.isBlank()) return emptyList()
        // Any failure while loading or scoring the chunks yields an empty list rather than an
        // exception.
        return runCatching {
            dao.allChunks()
                .map { MemoryText.Chunk(it.title, it.text) to MemoryText.scoreFragment(it.text, it.title, fragment) }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
                .take(limit)
        }.getOrElse { emptyList() }
    }
}
