package com.tordetia.app.ui.home

/** A recently edited page. */
data class EditedPage(
    val id: String,
    val title: String,
    val path: String,
    val handwritten: Boolean,
    val editedAt: Long,
    val colorIndex: Int = 0,
)
