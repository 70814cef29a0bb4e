package com.tordetia.app.data.repo

/** A page's id, title and text. */
data class NoteSource(val pageId: String, val title: String, val text: String)
