package com.tordetia.app.data

/**
 * Where an attachment was placed: the file the embed points at, the visible
 * label of the inserted link, and the embed style used.
 */
data class AttachmentPlacement(
    /** The attachment path the embedded URL points at. */
    val filePath: String,
    /** The visible file name used in the link label (e.g. "photo.png"). */
    val displayName: String,
    /** The embed style that was inserted. */
    val kind: EmbedKind,
)
