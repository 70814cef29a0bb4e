package com.tordetia.app.data.repo

/** An embedded page: the page's id, the embedding box's id, and its name. */
data class PageEmbed(val pageId: String, val boxId: String, val name: String)
