package com.tordetia.app.data.sync

import androidx.room.TransactionScope
import kotlinx.serialization.json.JsonNull

/**
 * Replaces the contents of every table not in [LibraryArchive.SKIP_TABLES] with the manifest's
 * rows, writing only the columns the current schema still has. Foreign-key checks are deferred
 * to the end of the transaction.
 */
internal suspend fun TransactionScope<Unit>.restoreTables(
    manifest: LibraryArchive.Manifest, tokens: LibraryArchive.PathTokens,
) {
    // Lets tables be filled in any order without a mid-transaction foreign-key failure.
    usePrepared("PRAGMA defer_foreign_keys = ON") { it.step() }
    val actual = mutableListOf<String>()
    usePrepared("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name") { st ->
        while (st.step()) actual.add(st.getText(0))
    }
    val present = actual.filterNot { it in LibraryArchive.SKIP_TABLES }
    // Every present table is emptied, including ones the manifest omits.
    for (t in present) usePrepared("DELETE FROM \"$t\"") { it.step() }
    for ((table, dump) in manifest.tables) {
        if (table !in present) continue // table not in this database: skip it, keep the rest
        val cols = linkedSetOf<String>()
        usePrepared("PRAGMA table_info(\"$table\")") { st ->
            while (st.step()) cols.add(st.getText(1))
        }
        // withIndex keeps each column's position in the dump, because a dropped column shifts
        // write order away from read order.
        val writable = dump.columns.withIndex().filter { it.value in cols }
        if (writable.isEmpty()) continue
        val sql = "INSERT OR REPLACE INTO \"$table\" (" +
            writable.joinToString(",") { "\"${it.value}\"" } + ") VALUES (" +
            writable.joinToString(",") { "?" } + ")"
        usePrepared(sql) { st ->
            for (row in dump.rows) {
                writable.forEachIndexed { j, col ->
                    LibraryArchive.bind(st, j + 1, row.getOrNull(col.index) ?: JsonNull, tokens)
                }
                st.step()
                // Resetting and clearing lets one statement serve every row without stale
                // bindings.
                st.reset()
                st.clearBindings()
            }
        }
    }
}
