/*
 * Holds one page's fields, including its section id, timestamps and an optional deletion time, as
 * a kotlinx.serialization record.
 */
package com.tordetia.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input that lacks them still produces an
 * instance.
 */
@Serializable
data class BackupPage(
    val id: String,
    val sectionId: String,
    val title: String,
    val body: String,
    val bodyContent: String,
    val tags: String,
    val isPinned: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    val writingMode: String = "",
    val enhanceMode: String = "",
    val aiApplyMode: String = "",
    val position: Int = 0
)
