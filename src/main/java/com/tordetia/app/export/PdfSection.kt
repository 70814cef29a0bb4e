/*
 * Pairs a section name with the notes it holds as its pages.
 */
package com.tordetia.app.export

data class PdfSection(val name: String, val pages: List<PdfNote>)
