package com.tordetia.app.ui.settings

import com.tordetia.app.platform.FileDialogs
import java.io.File

/** Lets the user pick a backup file, then hands it to [onChooseRestoreFile]. */
internal suspend fun chooseRestoreFile(onChooseRestoreFile: (File) -> Unit) {
    // A null result means the dialog was dismissed, so the callback then never runs.
    FileDialogs.open("Restore a backup", listOf("zip", "json"))?.let { onChooseRestoreFile(it) }
}
