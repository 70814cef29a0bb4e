/*
 * Resolves the app's data directory once: from the tordetia.home property, then the TORDETIA_HOME
 * variable, then an OS-specific default. It derives the files, prefs and database paths under that
 * directory and creates the directories on first access.
 */
package com.tordetia.app.platform

import java.io.File

/**
 * Central, absolute locations for everything Tordetia stores on disk.
 *
 * Layout:
 *   <appdata>/Tordetia/
 *     tordetia.db         (working DB — not in `files`)
 *     files/
 *     prefs/
 */
object AppDirs {
    val root: File by lazy {
        // A blank override counts as unset, so the OS default is used instead.
        val override = (System.getProperty("tordetia.home") ?: System.getenv("TORDETIA_HOME"))?.ifBlank { null }
        val dir = if (override != null) {
            File(override)
        } else {
            val os = System.getProperty("os.name").lowercase()
            val home = System.getProperty("user.home")
            when {
                "win" in os -> File(System.getenv("APPDATA") ?: (home + "\\AppData\\Roaming"), "Tordetia")
                "mac" in os -> File(home, "Library/Application Support/Tordetia")
                else -> File(System.getenv("XDG_DATA_HOME") ?: (home + "/.local/share"), "tordetia")
            }
        }
        dir.mkdirs()
        dir
    }

    val files: File by lazy { File(root, "files").apply { mkdirs() } }
    val prefs: File by lazy { File(root, "prefs").apply { mkdirs() } }
    val database: File by lazy { File(root, "tordetia.db") }

    /**
     * Reading this also triggers the lazy files value, which creates root and files if they don't
     * exist yet.
     */
    val usableSpace: Long get() = files.usableSpace
}
