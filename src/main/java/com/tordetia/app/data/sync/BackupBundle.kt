package com.tordetia.app.data.sync

import kotlinx.serialization.Serializable

/**
 * The portable backup file: notebooks, sections and pages as one
 * self-describing bundle.
 */
@Serializable
data class BackupBundle(
    val version: Int = 1,
    val exportedAt: Long,
    val notebooks: List<BackupNotebook> = emptyList(),
    val sections: List<BackupSection> = emptyList(),
    val pages: List<BackupPage> = emptyList(),
)
