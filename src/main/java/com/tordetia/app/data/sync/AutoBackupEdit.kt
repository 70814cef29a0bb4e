package com.tordetia.app.data.sync

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the auto-backup toggle. */
internal fun autoBackupEdit(on: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[CloudBackup.KEY_AUTO] = on
}
