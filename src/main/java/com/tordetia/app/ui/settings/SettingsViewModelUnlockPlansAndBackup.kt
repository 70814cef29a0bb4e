package com.tordetia.app.ui.settings

/**
 * Post-sign-in side-effects: notifies the plan repository and then the
 * cloud backup that the user has signed in.
 */
internal suspend fun SettingsViewModel.unlockPlansAndBackup() {
    // Plans are notified first, and backup is notified only after that call returns.
    app.plans.onSignedIn()
    app.cloudBackup.onSignedIn()
}
