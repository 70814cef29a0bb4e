package com.tordetia.app.data.sync

import com.tordetia.app.data.db.AppDatabase
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A hex SHA-256 fingerprint of the library: the dumped database tables (with paths tokenised
 * against [filesRoot]) followed by every library file's relative path and size.
 */
suspend fun LibraryArchive.fingerprint(
    db: AppDatabase,
    filesRoot: File,
): String = withContext(Dispatchers.IO) {
    // Table rows are hashed first, then each file's path and size, so that order is part of the
    // fingerprint.
    val md = MessageDigest.getInstance("SHA-256")
    val rows = LibraryArchive.dumpTables(db, LibraryArchive.PathTokens(filesRoot))
    md.update(LibraryArchive.json.encodeToString(MapSerializer(String.serializer(), LibraryArchive.TableDump.serializer()), rows).toByteArray(Charsets.UTF_8))
    for (rel in LibraryArchive.libraryFiles(filesRoot)) {
        // Only path and size go in, so a file rewritten in place at the same length leaves the
        // fingerprint unchanged.
        md.update("$rel:${File(filesRoot, rel).length()}\n".toByteArray(Charsets.UTF_8))
    }
    md.digest().joinToString("") { "%02x".format(it) }
}
