package com.tordetia.app.ui.home

import androidx.compose.runtime.MutableState

import com.tordetia.app.data.sync.CloudBackup

/** Performs the backup or restore the slip asked for, then reports back. */
private suspend fun accountBackupSlipRun(
    pending: String,
    cloud: CloudBackup,
    message: MutableState<String?>,
    finished: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Set only inside onSuccess, so finished becomes true only when the chosen operation
    // succeeded.
    var ok = false
    val result =
        if (pending == "restore") {
            cloud.restoreFromAccount().fold(
                onSuccess = {
                    ok = true
                    it.describe()
                },
                onFailure = { "Nothing was restored: ${it.message}" },
            )
        } else {
            // Any pending value other than "restore" runs a backup.
            cloud.backUp(CloudBackup.Trigger.REPLACE).fold(
                onSuccess = {
                    ok = true
                    "This computer's library is now your account backup."
                },
                onFailure = { it.message },
            )
        }
    message.value = result
    finished.value = ok
    // Busy clears last, after the message and outcome are already set.
    busy.value = false
}
