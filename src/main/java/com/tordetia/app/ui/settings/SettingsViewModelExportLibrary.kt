package com.tordetia.app.ui.settings

import com.tordetia.app.data.sync.LibraryArchive
import com.tordetia.app.platform.AppDirs
import java.io.File

/**
 * Export the on-device library as a ZIP archive to [target], report the
 * outcome through the snackbar and clear the busy flag.
 */
internal suspend fun SettingsViewModel.exportLibrary(target: File) {
    // Keep a ".zip" extension as given; otherwise append one.
    val outFile = if (target.extension.equals("zip", ignoreCase = true)) target else File(target.parentFile, "${target.name}.zip")

    // Any exception from the export becomes a failure message, so the snackbar still reports it
    // and the busy flag is cleared.
    val result = runCatching {
        LibraryArchive.exportTo(app.database, AppDirs.files, outFile)
    }
    val message = result.fold(
        onSuccess = { "Backup saved: ${it.describe()}." },
        onFailure = {
            val cause = it.message ?: "unknown error"
            "Backup failed — couldn't write the file ($cause)."
        },
    )
    _snackbarEvent.emit(message)
    // The busy flag is cleared only after the message is emitted, whatever the outcome.
    setBackupBusy(false)
}
