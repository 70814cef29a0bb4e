package com.tordetia.app.export

import java.io.File

/** Where a font file's bytes come from: loaded in memory (bundled) or a file on disk. */
sealed class FontSource {
    /** Bundled font bytes; the same instance is reused, so it keys [PdfFonts]' cache by identity. */
    class Bytes(val bytes: ByteArray) : FontSource()

    data class OnDisk(val file: File) : FontSource()
}
