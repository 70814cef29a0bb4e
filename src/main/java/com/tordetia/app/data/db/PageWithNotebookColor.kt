/*
 * Holds one result row of a page joined to its notebook's color index, name and id.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable

@Immutable
data class PageWithNotebookColor(
    val pageId: String,
    val title: String,
    val colorIndex: Int,
    val notebookName: String,
    val notebookId: String
)
