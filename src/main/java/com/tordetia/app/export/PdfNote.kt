package com.tordetia.app.export

/** A note converted to plain data for the exporter. */
data class PdfNote(
    val title: String,
    val body: String,
    val bodyContent: String,
    val handwriting: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val tags: List<String> = emptyList(),
)
