package com.tordetia.app.data.sync

import androidx.datastore.preferences.core.MutablePreferences

import com.tordetia.app.data.auth.SessionProvider

/** Records a restored backup: its owner, its fingerprint and its time. */
internal fun restoreEdit(
    session: SessionProvider.Session,
    fingerprint: String,
    at: Long,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[CloudBackup.KEY_OWNER] = session.userId
    prefs[CloudBackup.KEY_FINGERPRINT] = fingerprint
    prefs[CloudBackup.KEY_LAST_AT] = at
}
