package com.tordetia.app.data.sync

import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a backup without restoring it and counts what is inside. Rejects anything that is not a
 * readable Tordetia backup, one without any rows, or (when [db] is given) one whose schema version
 * is newer than the database's.
 */
suspend fun LibraryArchive.inspect(db: AppDatabase?, archive: File): LibraryArchive.Counts = withContext(Dispatchers.IO) {
    val manifest = try {
        ZipFile(archive).use { LibraryArchive.readManifest(it) }
    } catch (e: IllegalArgumentException) {
        // Rethrow unchanged so its own message is not replaced by the generic one.
        throw e
    } catch (e: Throwable) {
        throw IllegalArgumentException("That file isn't an Tordetia backup.")
    }
    // A manifest with no tables at all also counts as empty, since all() is true on an empty map.
    if (manifest.tables.values.all { it.rows.isEmpty() })
        throw IllegalArgumentException("That backup doesn't contain any Tordetia notes.")
    // Equal or older schemas pass. The version check is skipped when db is null.
    if (db != null && manifest.schemaVersion > LibraryArchive.schemaVersion(db))
        throw IllegalArgumentException("That backup was made by a newer version of Tordetia. Update Tordetia, then restore it.")
    LibraryArchive.countsOf(manifest.tables, manifest.files.size)
}
