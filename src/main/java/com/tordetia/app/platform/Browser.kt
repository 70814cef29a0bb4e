/*
 * Opens a URL through java.awt.Desktop and falls back to rundll32 on Windows. Any exception,
 * including a malformed URI, yields false.
 */
package com.tordetia.app.platform

import java.awt.Desktop
import java.net.URI

/**
 * Open a URL in the default system browser.
 * Returns true if handled.
 */
object Browser {
    fun open(url: String): Boolean = runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url)); return@runCatching true
        }
        val os = System.getProperty("os.name") ?: ""
        // Other systems without Desktop browse support return false instead of trying a fallback
        // command.
        when {
            os.startsWith("Windows", ignoreCase = true) ->
                ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start()
            else -> return@runCatching false
        }
        true
    }.getOrDefault(false)
}
