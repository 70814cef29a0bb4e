package com.tordetia.app.ui.materials

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.memory.MaterialsRepository
import com.tordetia.app.data.memory.MemoryRepository
import com.tordetia.app.platform.FileDialogs

import java.io.File

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Materials: lists the library's documents and adds, renames, retries or
 * removes them.
 */
class MaterialsViewModel(
    private val memory: MemoryRepository,
    private val materials: MaterialsRepository,
    private val entitlements: Entitlements,
) : ViewModel() {

    /**
     * Eagerly keeps the list collected from construction, even while no screen observes it.
     */
    val documents: StateFlow<List<MemoryDocument>> =
        memory.observeDocuments().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** True once the library's first emission has landed. Until then the
     *  empty list means "not read yet", not "the user has nothing". */
    var documentsLoaded by mutableStateOf(false)
        private set

    /** A plain sentence about the last add, including what was skipped, and why. */
    var notice by mutableStateOf<String?>(null)

    /** True while a file chooser is open; [addFiles] ignores further taps
     *  meanwhile, so a second dialog cannot open. */
    var picking by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            memory.observeDocuments().first()
            documentsLoaded = true
        }
    }

    /** Removes a document from the library. */
    fun remove(documentId: String) {
        viewModelScope.launch { memory.removeDocument(documentId) }
    }

    /** Rename a material. */
    fun rename(documentId: String, name: String) {
        viewModelScope.launch { materials.rename(documentId, name) }
    }

    /** Retry one failed row. */
    fun retry(document: MemoryDocument) {
        viewModelScope.launch { memory.retry(document.id) }
    }

    /**
     * Add one file, charging the upload allowance first. Returns whether it
     * was added, so a batch can say plainly what fitted and what did not.
     */
    private suspend fun add(file: File): Boolean {
        if (!entitlements.beginUpload()) return false
        try {
            memory.enqueue(file.absolutePath, file.name, FileDialogs.mimeTypeOf(file))
            return true
        } catch (e: Exception) {
            entitlements.refundUpload()   // the charge is returned when the enqueue fails
            // Rethrowing ends the takeWhile in addAll, so later files in the batch are not tried
            // and no notice is set.
            throw e
        }
    }

    private suspend fun addAll(files: List<File>) {
        // Stops at the first file the allowance refuses.
        val added = files.takeWhile { add(it) }.size
        // takeWhile calls add lazily, so files after the first refusal are never charged. For
        // example, 5 files with 3 uploads left gives added 3 and rest 2.
        val rest = files.size - added
        // Only speak up about what did not fit when something did.
        if (rest > 0 && added > 0) {
            notice = "Added $added. The other $rest didn't fit this week's allowance."
        }
    }

    /**
     * Dropped from the OS rather than picked: only regular files are kept,
     * those with an accepted extension are added and the rest are named in
     * the notice.
     */
    fun addPaths(paths: List<String>) {
        viewModelScope.launch {
            // Directories and missing paths are dropped here without being counted among the
            // skipped.
            val files = paths.map(::File).filter { it.isFile }
            // Lowercasing lets "PDF" match; a file with no extension has an empty extension and
            // lands in skipped.
            val (ok, skipped) = files.partition { it.extension.lowercase() in ACCEPTED_EXTENSIONS }
            addAll(ok)
            // Name what was not added, and why.
            if (skipped.isNotEmpty()) {
                val types = skipped
                    .map { it.extension.lowercase() }
                    .distinct()
                    .joinToString(", ") { if (it.isBlank()) "files with no extension" else ".$it" }
                // This runs after addAll, so it replaces any allowance notice set there; when both
                // apply, only the skipped-types sentence remains.
                notice = "Skipped ${skipped.size} file${if (skipped.size == 1) "" else "s"}: $types can't be read. Use $FORMATS."
            }
        }
    }

    fun addFiles() {
        // Already choosing: ignore.
        if (picking) return
        // This is set before launching, so a second tap arriving before the coroutine starts still
        // sees it.
        picking = true
        viewModelScope.launch {
            try {
                // Look before opening a native dialog.
                if (entitlements.uploadsLeft() == 0) {
                    entitlements.prompt(Entitlements.Reason.UPLOADS)
                    return@launch
                }
                addAll(FileDialogs.openMany("Add materials", ACCEPTED_EXTENSIONS))
                // The allowance is checked again per file inside add, as it may
                // have run out while the dialog sat open.
            } finally { picking = false }
        }
    }

    companion object {
        val ACCEPTED_EXTENSIONS = listOf("pdf", "docx", "pptx", "txt", "md")
        const val FORMATS = "PDF, Word (.docx), PowerPoint (.pptx), .txt or .md"

        /**
         * Whatever class is asked for, this only ever builds a MaterialsViewModel, hence the
         * unchecked cast.
         */
        fun factory(app: TordetiaApp) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
                MaterialsViewModel(app.memory, app.materials, app.entitlements) as T
        }
    }
}
