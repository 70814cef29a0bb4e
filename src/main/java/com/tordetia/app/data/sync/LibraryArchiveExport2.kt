package com.tordetia.app.data.sync

import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write a full backup (export v2) to [out] for the library rooted at [filesRoot]:
 * the database dump plus every stored original.
 *
 * Entries are streamed one at a time (a manifest first, then each stored original
 * copied from disk with [java.io.InputStream.copyTo]); nothing holds the whole
 * archive in memory. **[out] is closed** (the [ZipOutputStream] is).
 */
suspend fun LibraryArchive.export(db: AppDatabase, filesRoot: File, out: OutputStream): LibraryArchive.Counts =
    withContext(Dispatchers.IO) {
        val tokens = LibraryArchive.PathTokens(filesRoot)
        // The table dump is taken before the file listing, and both before any zip entry is
        // written.
        val tables = LibraryArchive.dumpTables(db, tokens)
        val stored = LibraryArchive.libraryFiles(filesRoot)
        // Format version 2 and creation time in epoch milliseconds.
        val manifest = LibraryArchive.Manifest(
            2,
            "Tordetia desktop 1.0.0",
            LibraryArchive.schemaVersion(db),
            System.currentTimeMillis(),
            tables,
            stored,
        )

        // `use` closes the zip and with it `out`, even on failure.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("library.json"))
            // The manifest is the first entry, so a reader meets it before any files.
            // `toByteArray` encodes as UTF-8.
            zip.write(LibraryArchive.json.encodeToString(LibraryArchive.Manifest.serializer(), manifest).toByteArray())
            zip.closeEntry()
            for (rel in stored) {
                // Entry names mirror paths relative to `filesRoot` under `files/`.
                zip.putNextEntry(ZipEntry("files/$rel"))
                // A file removed after listing makes this throw and aborts the export.
                File(filesRoot, rel).inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        LibraryArchive.countsOf(tables, stored.size)
    }
