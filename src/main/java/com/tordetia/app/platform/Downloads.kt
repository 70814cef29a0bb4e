package com.tordetia.app.platform

import java.awt.Desktop
import java.io.File

/** The user's Downloads folder and the files the app writes there (PDFs, safety copies). */
object Downloads {
    /** ~/Downloads, created when missing. */
    fun folder(): File = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }

    /** `base.ext` in [dir], or `base (2).ext`, `base (3).ext` ... when that name is taken. */
    fun uniqueFile(dir: File, base: String, ext: String): File {
        var file = File(dir, "$base.$ext")
        var n = 2
        while (file.exists()) file = File(dir, "$base ($n).$ext").also { n++ }
        return file
    }

    /** [name] with the characters no file system accepts replaced; blank gives "Untitled". */
    fun safeName(name: String): String =
        name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().trim('.').ifBlank { "Untitled" }

    /** Opens [file] in the system's default app; false when the desktop can't. */
    fun open(file: File): Boolean = runCatching {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false
        Desktop.getDesktop().open(file)
        true
    }.getOrDefault(false)
}
