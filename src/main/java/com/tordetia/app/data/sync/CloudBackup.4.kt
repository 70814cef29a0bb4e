package com.tordetia.app.data.sync

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class CloudBackup {

    /** Restores from the account; the locked restore runs in a non-cancellable context so it is not cut off midway. */
    suspend fun restoreFromAccount(): Result<LibraryRestore.Outcome> =
        withContext(NonCancellable) {
            // Even a cancelled caller stays suspended here until the restore finishes.
            restoreLocked()
        }
}
