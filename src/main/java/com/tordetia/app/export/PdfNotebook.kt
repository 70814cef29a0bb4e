/*
 * Groups named sections for export; exportedAt defaults to the construction-time epoch
 * milliseconds.
 */
package com.tordetia.app.export

data class PdfNotebook(
    val name: String,
    val sections: List<PdfSection>,
    val exportedAt: Long = System.currentTimeMillis(),
)
