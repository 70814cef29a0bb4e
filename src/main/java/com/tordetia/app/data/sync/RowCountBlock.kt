package com.tordetia.app.data.sync

import androidx.room.Transactor

/**
 * Counts the rows of every table on the connection, except SQLite's own tables and those in
 * [LibraryArchive.SKIP_TABLES].
 */
suspend fun rowCount(connection: Transactor): Long {
    val tables = connection.usePrepared(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name",
    ) { st -> buildList { while (st.step()) add(st.getText(0)) } }
    // Skipped tables add nothing; with no tables left the sum is 0.
    return tables.filterNot { it in LibraryArchive.SKIP_TABLES }.sumOf { table ->
        connection.usePrepared("SELECT COUNT(*) FROM \"$table\"") { st -> if (st.step()) st.getLong(0) else 0L }
    }
}
