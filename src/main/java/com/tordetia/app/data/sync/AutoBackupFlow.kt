package com.tordetia.app.data.sync

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The auto-backup setting; on when it has never been set. */
internal fun Flow<Preferences>.autoBackupFlag(): Flow<Boolean> =
    map { it[CloudBackup.KEY_AUTO] ?: true }
