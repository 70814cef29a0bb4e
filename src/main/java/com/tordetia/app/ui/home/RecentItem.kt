/*
 * Immutable record of one recent entry's text and route; the section fields and color index
 * default to null.
 */
package com.tordetia.app.ui.home

data class RecentItem(
    val key: String,
    val title: String,
    val context: String,
    val type: String,
    val time: String,
    val route: String,
    val kind: String,
    val sectionId: String? = null,
    val sectionName: String? = null,
    val colorIndex: Int? = null,
)
