package com.tordetia.app.data

import com.tordetia.app.platform.AppDirs
import com.tordetia.app.platform.FileDialogs
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a user-chosen file into app storage so an embed points at an app-owned file.
 * All file I/O runs on the IO dispatcher.
 */
internal object AttachmentStore {

    /** Copies [source] into `files/attachments/<pageId>/` and returns the placement, or null when
     *  the copy fails or copies no bytes. */
    suspend fun copy(source: File, pageId: String): AttachmentPlacement? = withContext(Dispatchers.IO) {
        val mime = FileDialogs.mimeTypeOf(source)
        val kind = if (mime.startsWith("image/")) EmbedKind.IMAGE else EmbedKind.FILE
        val displayName = source.name.ifBlank { "attachment" }

        val dir = File(AppDirs.files, "attachments/$pageId").apply { mkdirs() }
        // Example: "my photo (1).png" becomes "my_photo__1_.png"; the original name stays for
        // display.
        val safeName = displayName.replace(UNSAFE_NAME_CHARS, "_").ifBlank { "file" }
        // The random 8-character prefix keeps same-named files in one page folder from overwriting
        // each other.
        val target = File(dir, "${UUID.randomUUID().toString().take(8)}-$safeName")
        val bytes = runCatching { source.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } } }.getOrNull()

        // A failed or empty copy can leave a target file behind, so it is deleted.
        if (bytes != null && bytes > 0L) AttachmentPlacement(target.absolutePath, displayName, kind)
        else { runCatching { target.delete() }; null }
    }
}

private val UNSAFE_NAME_CHARS = Regex("[^A-Za-z0-9._\\-]")
