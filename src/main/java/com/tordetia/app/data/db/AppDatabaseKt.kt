package com.tordetia.app.data.db

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection

/**
 * Runs [block] inside an immediate transaction on the writer connection.
 */
suspend fun <R> AppDatabase.withTransaction(block: suspend () -> R): R =
    useWriterConnection { txn ->
        txn.immediateTransaction {
            // The write lock is taken at the start. An exception from block rolls everything back.
            block()
        }
    }
