package com.tordetia.app.data.sync

import com.tordetia.app.data.db.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write a backup to [target] through a sibling `.part` file that is moved into
 * place only once the export finished; the partial file is always removed.
 */
suspend fun LibraryArchive.exportTo(db: AppDatabase, filesRoot: File, target: File): LibraryArchive.Counts =
    withContext(Dispatchers.IO) {
        target.parentFile?.mkdirs()
        // A sibling `.part` keeps the rename on the same directory and filesystem.
        val tmp = File(target.parentFile, "${target.name}.part")
        try {
            // `use` closes and flushes the stream before the rename.
            val counts = tmp.outputStream().buffered().use { out -> LibraryArchive.export(db, filesRoot, out) }
            // Removed first because `renameTo` may refuse to replace an existing file.
            if (target.exists()) {
                target.delete()
            }
            // Fall back to copying when the rename is refused.
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            counts
        } finally {
            // After a successful move this is a no-op; otherwise it drops the partial file.
            tmp.delete()
        }
    }
