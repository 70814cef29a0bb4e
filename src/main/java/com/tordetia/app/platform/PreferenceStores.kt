/*
 * Caches one preferences DataStore per name, each backed by a file under AppDirs.prefs and run on
 * one shared IO scope.
 */
package com.tordetia.app.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object PreferenceStores {
    /**
     * SupervisorJob keeps one store's failing coroutine from cancelling the scope the other stores
     * share.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

    /** Stores live in AppDirs.prefs, created on first access. */
    fun get(name: String): DataStore<Preferences> =
        stores.getOrPut(name) {
            // The path lambda is used by DataStore when it first touches disk; name "ui" maps to
            // ui.preferences_pb.
            PreferenceDataStoreFactory.createWithPath(
                scope = scope,
                produceFile = { File(AppDirs.prefs, "$name.preferences_pb").absolutePath.toPath() },
            )
        }
}
