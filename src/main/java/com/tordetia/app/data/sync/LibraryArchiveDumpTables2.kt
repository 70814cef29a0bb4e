package com.tordetia.app.data.sync

import androidx.room.useReaderConnection
import androidx.sqlite.SQLiteStatement
import com.tordetia.app.data.db.AppDatabase

/** Snapshot every user table except [LibraryArchive.SKIP_TABLES]. */
internal suspend fun LibraryArchive.dumpTables(db: AppDatabase, tokens: LibraryArchive.PathTokens): Map<String, LibraryArchive.TableDump> =
    db.useReaderConnection { connection ->
        fun readNames(st: SQLiteStatement): List<String> {
            val names = mutableListOf<String>()
            while (st.step()) names += st.getText(0)
            return names
        }

        // Sorted by name so the dump order is stable; the `sqlite_%` filter drops SQLite's
        // internal tables.
        val names = connection.usePrepared(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name"
        ) { st -> readNames(st) }
            .filter { it !in LibraryArchive.SKIP_TABLES }

        fun dump(st: SQLiteStatement): LibraryArchive.TableDump {
            // Column names come from the statement itself, so each row's cells line up with
            // `SELECT *` order.
            val cols = (0 until st.getColumnCount()).map { st.getColumnName(it) }
            val rows = mutableListOf<List<Any?>>()
            // Every cell goes through `LibraryArchive.cell` with `tokens`; all rows of a table are
            // held in memory.
            while (st.step()) rows += cols.indices.map { i -> LibraryArchive.cell(st, i, tokens) }
            return LibraryArchive.TableDump(cols, rows)
        }
        // Names are double-quoted so reserved words and odd characters still parse.
        names.associateWith { table ->
            connection.usePrepared("SELECT * FROM \"$table\"") { st -> dump(st) }
        }
    }
