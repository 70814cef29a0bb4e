/*
 * Stores one directed link from a source page to a target page. The unique index on the pair keeps
 * each link only once. Both foreign keys cascade, so deleting either page row removes its links,
 * while a soft delete leaves them.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Directed link between two pages. */
@Entity(
    tableName = "page_links",
    indices = [Index(value = ["sourcePageId", "targetPageId"], unique = true), Index("targetPageId")],
    foreignKeys =
        [
            ForeignKey(
                entity = Page::class,
                parentColumns = ["id"],
                childColumns = ["sourcePageId"],
                onDelete = ForeignKey.CASCADE,
            ),
            ForeignKey(
                entity = Page::class,
                parentColumns = ["id"],
                childColumns = ["targetPageId"],
                onDelete = ForeignKey.CASCADE,
            ),
        ],
)
/**
 * id is generated when left at 0; pages are matched by the source and target columns, not by id.
 */
@Immutable
data class PageLink(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourcePageId: String,
    val targetPageId: String,
)
