package com.tordetia.app.data.sync

import androidx.room.Transactor

/** The database's `PRAGMA user_version`; restore refuses archives with a higher schema version. */
internal suspend fun readSchemaVersion(connection: Transactor): Int =
    connection.usePrepared("PRAGMA user_version") { st -> if (st.step()) st.getLong(0).toInt() else 0 }
