package com.tordetia.app.ui.settings

import com.tordetia.app.platform.FileDialogs
import java.time.LocalDate

/** Opens a save dialog for a dated `.zip` backup and hands the chosen file to the view model's export. */
internal suspend fun exportLibraryToFile(viewModel: SettingsViewModel) {
    // ISO yyyy-MM-dd date in the default time zone, used as the file-name suffix.
    val stamp = LocalDate.now().toString()
    val target = FileDialogs.save("Export library", "Tordetia backup $stamp.zip")
    viewModel.exportLibrary(target)
}
