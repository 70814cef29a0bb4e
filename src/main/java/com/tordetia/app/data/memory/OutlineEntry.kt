package com.tordetia.app.data.memory

/** Structured outline entry. */
data class OutlineEntry(val title: String, val level: Int, val page: Int)
