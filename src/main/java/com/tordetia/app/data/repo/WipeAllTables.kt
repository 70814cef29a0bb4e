package com.tordetia.app.data.repo

import androidx.room.Transactor
import androidx.room.immediateTransaction

/**
 * Deletes every row from every user table (all tables except SQLite's own and Room's
 * master table), atomically. Does not drop tables, so the schema is untouched.
 */
internal suspend fun wipeAllTables(transactor: Transactor) {
    transactor.immediateTransaction {
        // Names are fully read before any DELETE runs, so statements never overlap.
        val tables = buildList {
            usePrepared(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'room_master_table'"
            ) { stmt -> while (stmt.step()) add(stmt.getText(0)) }
        }
        // Double quotes keep names with spaces or keywords valid as identifiers.
        for (table in tables) usePrepared("DELETE FROM \"$table\"") { it.step() }
    }
}
