/*
 * Room entity for a page inside a section; a non-null deletedAt marks it trashed, and several
 * columns declare SQL defaults of an empty string or 0 in the schema.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Deleting a Section row deletes its pages through the CASCADE key, which also requires sectionId
 * to reference an existing section when a page is inserted.
 */
@Entity(
    tableName = "pages",
    indices = [
        Index("sectionId"),
        Index("title")
    ],
    foreignKeys = [
        ForeignKey(
            entity = Section::class,
            parentColumns = ["id"],
            childColumns = ["sectionId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Room stores isPinned as an integer column, so its SQL default of 0 reads back as false.
 */
@Immutable
data class Page(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val sectionId: String,
    val title: String,
    val body: String = "",
    @ColumnInfo(defaultValue = "") val bodyContent: String = "",
    @ColumnInfo(defaultValue = "") val tags: String = "",
    @ColumnInfo(defaultValue = "0") val isPinned: Boolean = false,
    @ColumnInfo(defaultValue = "") val writingMode: String = "",
    @ColumnInfo(defaultValue = "") val enhanceMode: String = "",
    @ColumnInfo(defaultValue = "") val aiApplyMode: String = "",
    @ColumnInfo(defaultValue = "0") val position: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null
)
