/*
 * Starts the desktop app by building one TordetiaApp, opening its window and tying shutdown to the
 * window's close request. Inside the window it supplies the app, the appearance setting and the
 * reduced-motion setting to the composition, applies the theme, and hosts the navigation graph
 * with an achievement overlay above it. A pointer listener on the full-window box records presses
 * and stylus use before any screen handles those events.
 */
package com.tordetia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.tordetia.app.data.Appearance
import com.tordetia.app.ui.achievements.AchievementPopupOverlay
import com.tordetia.app.ui.common.LocalReducedMotion
import com.tordetia.app.ui.common.PointerActivity
import com.tordetia.app.ui.navigation.TordetiaNavHost
import com.tordetia.app.ui.navigation.LocalTordetiaApp
import com.tordetia.app.ui.navigation.WindowShortcuts
import com.tordetia.app.ui.shell.DesktopWindow
import com.tordetia.app.ui.shell.applyDesktopWindowChrome
import com.tordetia.app.ui.shell.tordetiaAppIcon
import com.tordetia.app.ui.theme.TordetiaTheme

fun main() = application {
    // remember keeps one TordetiaApp for the whole composition, so start() runs only when it is
    // first created. Model downloads stay on unless TORDETIA_NO_MODEL_DOWNLOAD is set to a
    // non-blank value.
    val app = remember {
        val noModelDownload = System.getenv("TORDETIA_NO_MODEL_DOWNLOAD")
        TordetiaApp(autoDownloadModels = noModelDownload.isNullOrBlank()).also { it.start() }
    }
    val windowState = rememberWindowState(
        width = DesktopWindow.DefaultWidth,
        height = DesktopWindow.DefaultHeight,
    )
    val appIcon = rememberVectorPainter(tordetiaAppIcon)
    // Calls app.shutdown() before exitApplication(), so the app's own cleanup runs first. Keying
    // on app and the application scope keeps the same lambda across recompositions.
    val close = remember(app, this) { { app.shutdown(); exitApplication() } }

    Window(
        onCloseRequest = close,
        state = windowState,
        title = "Tordetia",
        icon = appIcon,
        onPreviewKeyEvent = { WindowShortcuts.handle(it) },
    ) {
        // Keyed on window, so the chrome setup and the onForeground() call run once for each
        // native window rather than on every recomposition.
        LaunchedEffect(window) {
            this@Window.applyDesktopWindowChrome()
            app.onForeground()
        }
        CompositionLocalProvider(LocalTordetiaApp provides app) {
            // Until the appearance flow emits, prefs is an empty string; resolve is rerun only
            // when prefs changes.
            val prefs by app.settings.appearance.collectAsState(initial = "")
            val appearance = remember(prefs) { Appearance.resolve(prefs) }
            val reducedMotion by app.settings.reducedMotion.collectAsState(initial = false)
            CompositionLocalProvider(LocalReducedMotion provides reducedMotion) {
                TordetiaTheme(appearance = appearance) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // Full-window Box so achievement popups overlay all screens.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(Unit) {
                                    awaitPointerEventScope {
                                        while (true) {
                                            // The Initial pass delivers events here before any
                                            // child sees them. The loop never consumes an event,
                                            // so presses are still recorded when a child handles
                                            // them, and children still get every event.
                                            val event = awaitPointerEvent(PointerEventPass.Initial)
                                            // Any press (mouse, pen, or finger) counts as recent activity.
                                            if (event.type == PointerEventType.Press) {
                                                // Epoch milliseconds, shared through
                                                // PointerActivity.
                                                PointerActivity.lastPressAt = System.currentTimeMillis()
                                            }
                                            // Remember that a stylus or eraser has been used.
                                            if (event.changes.any {
                                                    it.type == PointerType.Stylus || it.type == PointerType.Eraser
                                                }
                                            ) {
                                                // Runs on any event with a stylus or eraser change,
                                                // including moves and hovers, not just presses.
                                                app.pen.markStylusSeen()
                                            }
                                        }
                                    }
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            TordetiaNavHost()
                            // Composed after the nav host, so within the Box the popups are drawn
                            // on top of every screen.
                            AchievementPopupOverlay(notifier = app.achievementNotifier)
                        }
                    }
                }
            }
        }
    }
}
