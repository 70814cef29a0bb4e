package com.tordetia.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.tordetia.app.data.sync.CloudBackup

/** Takes the remote backup out of the cloud status, when the status asks for a choice. */
private fun updateChoiceFromStatus(
    cloudStatus: State<CloudBackup.Status>,
    choice: MutableState<CloudBackup.RemoteBackup?>,
) {
    val status = cloudStatus.value
    // Other statuses leave choice unchanged, so an earlier remote backup stays until something
    // else clears it.
    if (status is CloudBackup.Status.NeedsChoice) choice.value = status.remote
}
