package com.tordetia.app.data.sync

import androidx.datastore.preferences.core.MutablePreferences

/** Clears every stored backup preference. */
internal val forgetEdit: suspend (MutablePreferences) -> Unit = { it.clear() }
