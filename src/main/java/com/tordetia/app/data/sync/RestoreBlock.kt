package com.tordetia.app.data.sync

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.io.copyRecursively
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.use

/**
 * Restores [archive] into [db] and [filesRoot]. The manifest is read and checked before anything is overwritten, the rows
 * are replaced in one immediate transaction, and files are extracted to a scratch directory first and swapped in last.
 */
suspend fun restoreBlock(archive: File, filesRoot: File, db: AppDatabase): LibraryArchive.Counts {
    val staging = Files.createTempDirectory("quillmark-restore").toFile()
    try {
        val manifest = ZipFile(archive).use { zip ->
            val fileManifest = LibraryArchive.readManifest(zip)
            val current = LibraryArchive.schemaVersion(db)
            // Checked before any row or file is touched, so a refused archive leaves the library
            // unchanged.
            if (fileManifest.schemaVersion > current) {
                throw IllegalArgumentException(
                    "That backup was made by a newer version of Quillmark. Update Quillmark, then restore it.",
                )
            }
            // No rows in any table: refuse rather than replace the library with nothing.
            if (fileManifest.tables.values.all { it.rows.isEmpty() }) {
                throw IllegalArgumentException("That backup doesn't contain any Quillmark notes.")
            }
            val root = staging.canonicalFile
            for (entry in zip.entries()) {
                if (entry.isDirectory || !entry.name.startsWith("files/")) continue
                val target = File(root, entry.name.removePrefix("files/")).canonicalFile
                // Canonical paths resolve "..", so an entry like "files/../x" lands outside
                // staging and is skipped; the added separator stops a sibling such as "<root>-x"
                // from passing the prefix test.
                if (!target.path.startsWith(root.path + File.separator)) continue // zip-slip
                target.parentFile.mkdirs()
                zip.getInputStream(entry).use { stream -> FileOutputStream(target).use { out -> stream.copyTo(out) } }
            }
            fileManifest
        }

        // Rows go in before files: if the transaction throws, it rolls back and the live folders
        // are still untouched.
        val tokens = LibraryArchive.PathTokens(filesRoot)
        // All rows are replaced in one immediate transaction on the writer connection.
        db.useWriterConnection { transactor ->
            transactor.immediateTransaction { restoreRows(manifest, tokens) }
        }

        // Replace each file folder wholesale, so the library matches the source rather than the destination merged with it.
        for (folder in LibraryArchive.FILE_FOLDERS) {
            val live = File(filesRoot, folder)
            // Deleting first means a folder absent from the archive ends up empty.
            live.deleteRecursively()
            val fromArchive = File(staging, folder)
            if (fromArchive.exists()) fromArchive.copyRecursively(live, overwrite = true)
        }
        return LibraryArchive.countsOf(manifest.tables, manifest.files.size)
    } finally {
        // Runs on success and on every throw above.
        staging.deleteRecursively()
    }
}
