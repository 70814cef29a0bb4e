package com.tordetia.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.tordetia.app.TordetiaApp

/**
 * CompositionLocal that passes the application-scoped [TordetiaApp] down the Compose tree.
 *
 * Reading it without a provider fails with an error.
 */
val LocalTordetiaApp: ProvidableCompositionLocal<TordetiaApp> = staticCompositionLocalOf<TordetiaApp> {
    // Static local: replacing the provided value recomposes the whole subtree below the provider,
    // not only readers.
    error("TordetiaApp not provided — wrap the UI in CompositionLocalProvider(LocalTordetiaApp provides app)")
}

/** The [TordetiaApp] provided through [LocalTordetiaApp]. */
@Composable
fun appContainer(): TordetiaApp = LocalTordetiaApp.current
