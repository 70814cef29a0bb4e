package com.tordetia.app.ui.settings

import com.tordetia.app.data.sync.CloudBackup

/** Backs up to the cloud account, replacing the stored copy when [replace] is set. */
private class BackUpNowTask(private val replace: Boolean, private val viewModel: SettingsViewModel) {
    suspend fun run() {
        val trigger = if (replace) CloudBackup.Trigger.REPLACE else CloudBackup.Trigger.MANUAL
        val result = viewModel.app.cloudBackup.backUp(trigger)
        // Read after backUp returns. A success whose status is not UpToDate shows no snackbar.
        val status = viewModel.app.cloudBackup.status.value
        if (result.isFailure) viewModel._snackbarEvent.emit(result.exceptionOrNull()?.message ?: "Couldn't back up.")
        else if (status is CloudBackup.Status.UpToDate) viewModel._snackbarEvent.emit("Backed up to your account.")
        // Runs after either outcome, so the busy flag clears once any message is emitted.
        viewModel.setCloudBusy(false)
    }
}
